/*
 * Holds the name, name format and value of one token attribute in plain mutable fields. Package
 * code fills them through the protected setters while it reads a token, and the getters answer the
 * Attribute interface.
 */
package com.meldalio.idm.sts.library.impl;

import com.meldalio.idm.sts.library.Attribute;

/**
 * An attribute of a token that is not attached to an instance.
 *
 */
class AttributeImpl implements Attribute {

    private String name;
    private String nameFormat;
    private String value;

    protected void setName(String name) {
        this.name = name;
    }

    protected void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    protected void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameFormat() {
        return nameFormat;
    }

    @Override
    public String getValue() {
        return value;
    }
}
