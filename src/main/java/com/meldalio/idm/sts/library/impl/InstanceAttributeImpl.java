package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Instance;
import com.meldalio.idm.sts.library.InstanceAttribute;

/**
 * An attribute of a token that is attached to an instance.
 *
 */
class InstanceAttributeImpl extends AttributeImpl implements InstanceAttribute {

    /**
     * Null until setInstance is called; name, format and value come from AttributeImpl.
     */
    private Instance instance;

    protected void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Instance getInstance() {
        return instance;
    }
}
