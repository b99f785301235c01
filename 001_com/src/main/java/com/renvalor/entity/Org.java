/*
 * Plain holder for one team row, filled from org_id, org_name and is_idp_group.
 */
package com.renvalor.entity;

/**
 * A team (organisation), a row of the org table.
 */
public class Org {

    private int orgId;
    private String orgName;
    private boolean idpGroup;

    /**
     * Leaves id 0, name null and idpGroup false; there are no setters to change them.
     */
    public Org() {
    }

    public Org(int orgId, String orgName, boolean idpGroup) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.idpGroup = idpGroup;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public boolean isIdpGroup() {
        return idpGroup;
    }
}
