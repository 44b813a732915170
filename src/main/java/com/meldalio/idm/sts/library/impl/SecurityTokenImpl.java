/*
 * Abstract base for security tokens created by a SecurityTokenServiceImpl. The constructor only
 * creates empty lookup maps, and subclasses fill the token fields and maps. The getters read these
 * maps and return null or an empty iterator when nothing matches. validate checks the validity
 * period with an allowed clock difference, then the audience against the configured service id,
 * then the signature through subclass methods, and configuration can skip the signature check in
 * test mode.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Attribute;
import com.meldalio.idm.sts.library.AuthCallback;
import com.meldalio.idm.sts.library.AuthDecision;
import com.meldalio.idm.sts.library.Instance;
import com.meldalio.idm.sts.library.InstanceAttribute;
import com.meldalio.idm.sts.library.InstanceAuthDecision;
import com.meldalio.idm.sts.library.InvalidTokenEncodingException;
import com.meldalio.idm.sts.library.STSException;
import com.meldalio.idm.sts.library.SecurityToken;
import com.meldalio.idm.sts.library.SecurityTokenServiceConfiguration;
import com.meldalio.idm.sts.library.Subject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Represents a security token. Provides access to encapsulated instances of
 * this token.
 * 
 */
abstract class SecurityTokenImpl implements SecurityToken {

    private static Logger logger = Logger.getLogger(SecurityTokenImpl.class.getCanonicalName());

    /**
     * Source of the configuration and the auth callback; every validate method dereferences it, so
     * it must not be null.
     */
    protected SecurityTokenServiceImpl tokenService;

    protected String tokenId;

    protected Date issueInstant;

    protected Date notBefore;

    protected Date notOnOrAfter;

    protected String issuer;

    protected String audience;

    protected Subject subject;

    /**
     * Order matters: getAuthn reports only the first entry.
     */
    protected String[] authMethods;

    protected Map<String, Instance> instances;

    protected Map<String, Set<Instance>> instancesByType;

    /**
     * getInstanceTypes iterates this set, not the keys of instancesByType, so a type is listed
     * only if a subclass adds it here as well.
     */
    protected Set<String> instanceTypes;


    protected Map<String, Attribute> attributesByName;

    protected Map<String, AuthDecision> authDecisionsByName;

    /**
     * Keyed first by an instance's getINID() value and then by attribute name, as the per-instance
     * lookups show.
     */
    protected Map<String, Map<String, InstanceAttribute>> attributesByInst;

    /**
     * Keyed by getINID() and then by feature.
     */
    protected Map<String, Map<String, InstanceAuthDecision>> authDecisionsByInst;

    protected SecurityTokenImpl(SecurityTokenServiceImpl creator) {
        tokenService = creator;

        instances = new HashMap<String, Instance>();
        instancesByType = new HashMap<String, Set<Instance>>();
        instanceTypes = new HashSet<String>();
        attributesByName = new HashMap<String, Attribute>();
        authDecisionsByName = new HashMap<String, AuthDecision>();
        attributesByInst = new HashMap<String, Map<String, InstanceAttribute>>();
        authDecisionsByInst = new HashMap<String, Map<String, InstanceAuthDecision>>();
    }

    @Override
    public Attribute getAttribute(String attributeName) {
        Attribute result = null;
        // A missing name and a name mapped to null both return null.
        if (attributesByName.containsKey(attributeName)) {
            result = attributesByName.get(attributeName);
        }
        return result;
    }

    @Override
    public InstanceAttribute getAttributeForInstance(Instance instance, String attributeName) {
        InstanceAttribute result = null;
        // The instance argument must not be null, because getINID is called on it.
        if (attributesByInst.containsKey(instance.getINID())) {
            Map<String, InstanceAttribute> attributeList = attributesByInst.get(instance.getINID());
            if (attributeList.containsKey(attributeName)) {
                result = attributeList.get(attributeName);
            }
        }
        return result;
    }

    @Override
    public Iterator<Attribute> getAttributes() {
        // The iterator runs over the map's live values view, so calling remove on it also removes
        // the entry from the token.
        return attributesByName.values().iterator();
    }
    
    @Override
    public Iterator<InstanceAttribute> getAttributesForInstance(
            Instance instance) {
        Map<String, InstanceAttribute> attributesForInid;
        if (attributesByInst.containsKey(instance.getINID())) {
            attributesForInid = attributesByInst.get(instance.getINID());
        } else {
            // An instance with no entries gets an empty iterator rather than null, so callers can
            // loop without a null check.
            attributesForInid = new HashMap<String, InstanceAttribute>();
        }
        return attributesForInid.values().iterator();
    }
    
    @Override
    public String getAudience() {
        return audience;
    }

    @Override
    public AuthDecision getAuthDecision(String feature) {
        AuthDecision result = null;
        if (authDecisionsByName.containsKey(feature)) {
            result = authDecisionsByName.get(feature);
        }
        return result;
    }

    @Override
    public InstanceAuthDecision getAuthDecisionForInstance(Instance instance,
            String feature) {
        InstanceAuthDecision result = null;
        if (authDecisionsByInst.containsKey(instance.getINID())) {
            Map<String, InstanceAuthDecision> authDecisionList = authDecisionsByInst
                    .get(instance.getINID());
            if (authDecisionList.containsKey(feature)) {
                result = authDecisionList.get(feature);
            }
        }
        return result;
    }

    @Override
    public Iterator<AuthDecision> getAuthDecisions() {
        return authDecisionsByName.values().iterator();
    }

    @Override
    public Iterator<InstanceAuthDecision> getAuthDecisionsForInstance(
            Instance instance) {
        Map<String, InstanceAuthDecision> authDecisionsForInid;
        if (authDecisionsByInst.containsKey(instance.getINID())) {
            authDecisionsForInid = authDecisionsByInst.get(instance.getINID());
        } else {
            authDecisionsForInid = new HashMap<String, InstanceAuthDecision>();
        }
        return authDecisionsForInid.values().iterator();
    }

    @Override
    public String getAuthn() {
        String authn = null;
        if (authMethods != null
                && authMethods.length > 0) {
            // Returns null when authMethods is null or empty; otherwise it returns the first
            // method.
            authn = authMethods[0];
        }
        return authn;
    }

    @Override
    public String[] getAuthnList() {
        // Returns the field array itself, so changes a caller makes are seen by the token.
        return authMethods;
    }

    @Override
    public abstract String getFormat();

    @Override
    public String getID() {
        return tokenId;
    }

    @Override
    public Iterator<String> getInstanceTypes() {
        return instanceTypes.iterator();
    }

    @Override
    public Iterator<Instance> getInstances() {
        return instances.values().iterator();
    }

    @Override
    public Iterator<Instance> getInstancesForType(String instanceType) {
        Set<Instance> typedInstances;
        if (instancesByType.containsKey(instanceType)) {
            typedInstances = instancesByType.get(instanceType);
        } else {
            typedInstances = new HashSet<Instance>();
        }
        return typedInstances.iterator();
    }

    @Override
    public Date getIssueInstant() {
        return issueInstant;
    }

    @Override
    public String getIssuer() {
        return issuer;
    }

    @Override
    public Date getNotBefore() {
        return notBefore;
    }

    @Override
    public Date getNotOnOrAfter() {
        return notOnOrAfter;
    }

    @Override
    public Subject getSubject() {
        return subject;
    }

    @Override
    public abstract boolean isSignatureValidatable();

    @Override
    public abstract Element serializeAsDOM();

    @Override
    public abstract String serializeAsText();

    @Override
    public abstract String serializeAsText(String encoding) throws InvalidTokenEncodingException;

    @Override
    public boolean validate() {
        final String method = "validate () : ";
        boolean isValid;
        
        // The configuration is read on every call, so changes to it affect later validations.
        SecurityTokenServiceConfiguration conf = this.tokenService.getConfiguration();
        boolean testMode = conf.isTestMode();
        boolean validateSignatureIfPresent = conf.isValidateSignatureIfPresent();
        
        // The checks run in order, and the first failure decides the result, so the signature is
        // checked only for a token whose period and audience are valid.
        if (! this.validatePeriod()) {
            isValid = false;
        } else if (! this.validateAudience()) {
            isValid = false;
        } else if (testMode && (! validateSignatureIfPresent)) {
            // do not validate signature in testmode, if explicitly configured
            isValid = true;
        } else if (! this.isSignatureValidatable()) {
            isValid = false;
            if (!isValid) {
                logger.fine(method + "Validation failed: Signature is not validateable!");
            }
        } else {
            try {
                // An STSException from the subclass check counts as invalid and is not passed on;
                // runtime exceptions still propagate.
                isValid = this.validateSignature();
            } catch (STSException e) {
                isValid = false;
                if (!isValid) {
                    logger.fine(method + "Validation failed: Signature is not valid!");
                }
            }
        }

        return isValid;
    }

    public boolean validatePeriod() {
        // Checks against the current system time.
        return this.validatePeriod(new Date());
    }

    public boolean validateAudience() {
        final String method = "validateAudience() : ";
        String serviceId = this.tokenService.getConfiguration().getServiceId();
        // The audience must be set before this is called; the match is exact and case-sensitive.
        boolean isValid = this.audience.equals(serviceId);
        if (!isValid) {
            logger.fine(method + "Validation failed: Audience is '" + this.audience + "' but should be '" + serviceId + "'!");
        }
        return isValid;
    }

    public boolean validatePeriod(Date target) {
        final String method = "validatePeriod() : ";
        boolean isValid = false;
        // The allowance is applied to millisecond timestamps. Example: with notBefore 10000,
        // notOnOrAfter 20000 and an allowance of 500, the window is 9500 inclusive to 20500
        // exclusive, so 20499 passes and 20500 fails.
        long allowedDiff = this.tokenService.getConfiguration().getMaxTokenServiceTimeDifference();
        long earliest = this.notBefore.getTime() - allowedDiff;
        long latest = this.notOnOrAfter.getTime() + allowedDiff;

        // The lower bound is inclusive and the upper bound exclusive.
        if (target.getTime() >= earliest && target.getTime() < latest) {
            isValid = true;
        }
        if (!isValid) {
            logger.fine(method + "Validation failed: Period is '" + target.getTime() + "' but should be between '" + earliest + "' and '" + latest + "'!");
        }
        return isValid;
    }

    @Override
    public abstract boolean validateSignature() throws STSException;

    /**
     * Taken from the creating service, so subclasses get the callback without storing it
     * themselves.
     */
    protected AuthCallback getAuthCallback() {
        return this.tokenService.getAuthCallback();
    }

}
