/*
 * Immutable membership record built by UserOrgPostGresDAO from user_id, org_id and the joined
 * email. It does not carry the admin flag, the invitation status or the role.
 */
package com.renvalor.entity;

/**
 * A user's membership of a team (a user_org row), with the user's email from user_ee.
 */
public class UserOrg {

    private final int userId;
    private final int orgId;
    private final String email;

    public UserOrg(int userId, int orgId, String email) {
        this.userId = userId;
        this.orgId = orgId;
        this.email = email;
    }

    public int getUserId() {
        return userId;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getEmail() {
        return email;
    }
}
