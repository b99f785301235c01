/*
 * Declares reads and writes of team memberships: listing a team, finding one member, and inserting
 * or changing a membership row.
 */
package com.renvalor.dao;

import com.renvalor.entity.UserOrg;

import java.util.List;

/**
 * The user_org table: who is a member of which team, as admin or not, with the invitation status
 * and the role.
 */
public interface UserOrgDAO {

	/**
	 * The team's members, each with the email from user_ee.
	 */
	List<UserOrg> selectJoinedDataByOrgId(int orgId);

	/**
	 * The user's membership of the team with the user's email, or null when there is none.
	 */
	UserOrg selectByUserIdOrgId(int userId, int orgId);

	/**
	 * Sets both the role id and the admin flag of userId's membership in orgId.
	 */
	void updateAdminByUserId(int roleId, boolean admin, int userId, int orgId);

	void updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId);

	void insert(int userId, int orgId, boolean admin, String invitationStatus, int roleId);
}
