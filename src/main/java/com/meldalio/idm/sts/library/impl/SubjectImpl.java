/*
 * Carries a token's subject as four independent strings. Package code fills them through the
 * protected setters, and readers get them through the Subject getters. Nothing is checked, so any
 * field that is never set stays null.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Subject;

/**
 * The subject of a token: its NameID and subject confirmation method.
 *
 */
class SubjectImpl implements Subject {

    private String confirmation;
    private String format;
    private String name;
    /**
     * The realm is kept apart from the name; the example program prints the two joined as
     * name@realm.
     */
    private String realm;

    protected void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    protected void setFormat(String format) {
        this.format = format;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setRealm(String realm) {
        this.realm = realm;
    }

    @Override
    public String getConfirmation() {
        return confirmation;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRealm() {
        return realm;
    }
}
