/*
 * Holds one authorization result: the authentication instant, a grant or deny flag and a feature
 * string. The protected setters fill it in after construction, and the AuthDecision getters read
 * it back. equals and hashCode both use all three fields and accept null for the two object
 * fields, so equal objects always hash alike.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.AuthDecision;

import java.util.Date;

/**
 * Represents an authorization decision that grants or denies access to a
 * feature.
 *
 */
class AuthDecisionImpl implements AuthDecision {

    /**
     * Changing any field after the object is placed in a hash-based collection changes its hash
     * code, so it can no longer be found there.
     */
    private Date authnInstant;
    private boolean decision;
    private String feature;

    protected void setAuthnInstant(Date authnInstant) {
        this.authnInstant = authnInstant;
    }

    protected void setDecision(boolean decision) {
        this.decision = decision;
    }

    protected void setFeature(String feature) {
        this.feature = feature;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldalio.idm.sts.library.AuthDecision#getAuthnInstant()
     */
    @Override
    public Date getAuthnInstant() {
        return authnInstant;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldalio.idm.sts.library.AuthDecision#getDecision()
     */
    @Override
    public boolean getDecision() {
        return decision;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldalio.idm.sts.library.AuthDecision#getFeature()
     */
    @Override
    public String getFeature() {
        return feature;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Example with both object fields null and decision true: 31*1+0=31, then 31*31+1231=2192,
        // then 31*2192+0=67952.
        final int prime = 31;
        int result = 1;
        result = prime * result + getHashCode(authnInstant);
        // 1231 and 1237 are the same values Boolean.hashCode gives for true and false.
        if (decision) {
            result = (prime*result) + 1231;
        } else {
            result = (prime*result) + 1237;
        }
        result = (prime*result) + getHashCode(feature);
        return result;
    }
    
    /**
     * Null maps to 0, so hashCode never throws for unset fields.
     */
    private int getHashCode(Object object) {
        int hashCode;
        if (object == null) {
            hashCode = 0;
        } else {
            hashCode = object.hashCode();
        }
        return hashCode;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class, even with the same field values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AuthDecisionImpl other = (AuthDecisionImpl) obj;
        // Two null timestamps count as equal, but null is never equal to a non-null timestamp; the
        // same rule holds for feature.
        if (authnInstant == null) {
            if (other.authnInstant != null) {
                return false;
            }
        } else if (!authnInstant.equals(other.authnInstant)) {
            return false;
        }
        if (decision != other.decision) {
            return false;
        }
        if (feature == null) {
            if (other.feature != null) {
                return false;
            }
        } else if (!feature.equals(other.feature)) {
            return false;
        }
        return true;
    }
}
