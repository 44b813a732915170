package com.meldalio.idm.sts.library;

import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * A generic interface representing a Single Sign On token.
 * 
 * A token is an authentication  assertion and/or attribute container that may be validated, 
 * that can be exported in textual form and which may be used for Single Sign On.
 *
 */
public interface SecurityToken {
	
	/**
	 * Get the ID of the token
	 * @return the ID
	 */
	public String getID();
	
	/**
	 * Get the format of the token
	 * @return the format
	 */
	public String getFormat();
	
	/**
	 * Get the IssueInstant of the token
	 * @return the IssueInstant
	 */
	public Date getIssueInstant();
	
	/**
	 * Get the NotBefore date of the token
	 * @return the NotBefore date
	 */
	public Date getNotBefore();
	
	/**
	 * Get the NotOnOrAfter date of the token
	 * @return the NotOnOrAfter date
	 */
	public Date getNotOnOrAfter();
	
	/**
	 * Indicates if the token can be validated using its digital signature
	 * @return <code>true</code> if the signature can be validated, <code>false</code> otherwise
	 */
	public boolean isSignatureValidatable();
	
	/**
	 * Validate the audience condition of the token
	 * @return <code>true</code> if the audience is valid, <code>false</code> otherwise
	 */
	public boolean validateAudience();
	
	/**
	 * Validate the digital signature of the token
	 * @return <code>true</code> if the signature is valid, <code>false</code> otherwise
	 * @throws STSException if an error occurs
	 * @see #isSignatureValidatable()
	 */
	public boolean validateSignature() throws STSException;
	
	/**
	 * Validate the time period of the token against the current system date
	 * @return <code>true</code> if the token is currently valid, <code>false</code> otherwise
	 */
	public boolean validatePeriod();
	
	/**
	 * Validate the time period of the token against a given date
	 * @param date the date to validate against
	 * @return <code>true</code> if the token is valid at the given date, <code>false</code> otherwise
	 */
	public boolean validatePeriod(Date date);
	
	/**
	 * Validate the token.
	 * 
	 * @return <code>true</code> if the token is valid, <code>false</code> otherwise
	 */
	public boolean validate();
	
	/**
	 * Export the token's DOM.
	 * 
	 * The result of this method can be used for injecting the token into another DOM. To
	 * generate a text representation of the token, you should use the other method, 
	 * {@link #serializeAsText()}. 
	 * 
	 * @return the DOM Element
	 */
	public Element serializeAsDOM();
	
	/**
	 * Serialize the token as a string
	 * 
	 * The results from this method can be deserialized using the STS's
	 * {@link SecurityTokenService#deserializeToken(String, String)} method.
	 * 
	 * @return the text serialization of the token
	 */
	public String serializeAsText();
	
	/**
	 * Serialize the token as a string
	 * 
	 * The results from this method can be deserialized using the STS's
	 * {@link SecurityTokenService#deserializeToken(String, String, String)} method.
	 * 
	 * @param encoding the desired encoding (use one of the values in {@link Constants})
	 * @return the text serialization of the token
	 * @throws InvalidTokenEncodingException the requested encoding is not supported by this token
	 */
	public String serializeAsText(String encoding) throws InvalidTokenEncodingException;
	
	/**
	 * Get the token's issuer
	 * @return the issuer (IdP)
	 */
	public String getIssuer();
	
	/**
	 * Get the token's audience.
	 * 
	 * @return the audience (SP)
	 */
	public String getAudience();
	
	/**
	 * Get the token's subject
	 * @return the subject (= the authenticated user) 
	 */
	public Subject getSubject();
	
	/**
	 * Get the token's AuthnMethod
	 * @return the AuthnMethod
	 */
	public String getAuthn();
	
	/**
	 * Get the token's list of authentication entries
	 * @return the authentication entries
	 */
	public String[] getAuthnList();
	
	/**
	 * Get some attribute from the token, selected by its name
	 * 
	 * @param name the attribute name
	 * @return an attribute or null if no suitable attribute is found in the token
	 */
	public Attribute getAttribute(String name);
	
	/**
	 * Get some Instance attribute from the token, selected by the instance and by its name.
	 * 
	 * @param instance an Instance
	 * @param name  the attribute name
	 * @return an instance attribute or null if no suitable attribute is found in the token
	 */
	public InstanceAttribute getAttributeForInstance(Instance instance, String name);

	/**
	 * Get an Iterator to enumerate all attributes included in the token
	 * @return an Iterator of Attribute (or subtypes) instances
	 */
	public Iterator<Attribute> getAttributes();
	/**
	 * Get an Iterator to enumerate all InstanceAttributes for a given Instance
	 * included in the token
	 * @param instance the Instance to fetch the attributes for
	 * @return an Iterator of InstanceAttribute instances
	 */
	public Iterator<InstanceAttribute> getAttributesForInstance(Instance instance);
	
	/**
	 * Get some AuthDecision from the token, selected by the feature ID
	 * 
	 * @param featureID the featureID ID of the decision
	 * @return an AuthDecision or null if no suitable decision is found in the token
	 */
	public AuthDecision getAuthDecision(String featureID);

	/**
	 * Get some InstanceAuthDecision for some feature ID and some Instance from the token, 
	 * selected by the instance and feature ID
	 * 
	 * @param instance an Instance
	 * @param featureID  the feature ID
	 * @return an instance auth decision or null if no suitable decision is found in the token
	 */
	public InstanceAuthDecision getAuthDecisionForInstance(Instance instance, String featureID);

	/** Get an Iterator to enumerate all AuthDecisions included in the token
	 * @return an Iterator of AuthDecision (or subtypes) instances
	 */
	public Iterator<AuthDecision> getAuthDecisions();
	
	/**
	 * Get an Iterator to enumerate all InstanceAuthDecisions for a given Instance
	 * included in the token
	 * @param instance the Instance to fetch the decisions for
	 * @return an Iterator of InstanceAuthDecision instances
	 */
	public Iterator<InstanceAuthDecision> getAuthDecisionsForInstance(Instance instance);
	
	/**
	 * Get an Iterator to enumerate all Instances included in the token
	 * @return an Iterator of Instance (or subtypes) instances
	 */
	public Iterator<Instance> getInstances();
	
	/**
	 * Get an Iterator to enumerate all Instance types 
	 * @return an Iterator of Strings
	 */
	public Iterator<String> getInstanceTypes();
	
	/**
	 * Get an Iterator to enumerate all Instances of a given Instance type 
	 * @param instanceType the Instance type to filter by
	 * @return an Iterator of Instance (or subtypes) instances
	 */
	public Iterator<Instance> getInstancesForType(String instanceType);
	
}
