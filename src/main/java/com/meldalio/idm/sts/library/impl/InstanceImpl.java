package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Instance;

import java.util.Objects;

/**
 * A user or instance named in a token. Two instances are equal when INID and type match, so a
 * token holds one entry per instance however many attributes name it.
 *
 */
class InstanceImpl implements Instance {

    private final String inid;
    private final String instanceType;

    InstanceImpl(String inid, String instanceType) {
        this.inid = inid;
        this.instanceType = instanceType;
    }

    @Override
    public String getINID() {
        return inid;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances share a set or map entry. Null
        // fields are allowed.
        return Objects.hash(inid, instanceType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals an
        // InstanceImpl.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        InstanceImpl other = (InstanceImpl) obj;
        return Objects.equals(inid, other.inid) && Objects.equals(instanceType, other.instanceType);
    }
}
