package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Instance;
import com.meldalio.idm.sts.library.InstanceAuthDecision;

/**
 * An authorization decision of a token that is attached to an instance.
 *
 */
class InstanceAuthDecisionImpl extends AuthDecisionImpl implements InstanceAuthDecision {

    /**
     * Null until setInstance is called; the decision itself comes from AuthDecisionImpl.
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
