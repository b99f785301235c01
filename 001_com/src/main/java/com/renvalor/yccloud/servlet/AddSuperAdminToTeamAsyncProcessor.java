/*
 * Runs in the background to give every member of a configured super-admin team the super-admin
 * role in the team identified by orgId. doWork calls map, which loads the role, reads the
 * superAdminGroupName system property and finds the first team whose name, parsed by
 * CloudUtil.getOrgName, matches it case-insensitively. Each member of that team then has an
 * existing membership in the target team updated, or a new accepted one inserted. Any exception is
 * logged and swallowed, so doWork returns true even when mapping fails.
 */
package com.renvalor.yccloud.servlet;

import com.renvalor.dao.OrgDAO;
import com.renvalor.dao.OrgDAOFactory;
import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.UserOrgDAO;
import com.renvalor.dao.UserOrgDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.entity.UserInvitationType;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds super admin user to newly created team as a super admin
 */
public class AddSuperAdminToTeamAsyncProcessor extends RunnableJob {
	private static final Logger s_logger = LogManager.getLogger(AddSuperAdminToTeamAsyncProcessor.class);

	/**
	 * Target team; only the two-argument constructor sets it, so a job built with the no-argument
	 * constructor keeps orgId 0 and a null teamName.
	 */
	private int orgId;
	private String teamName;

	public AddSuperAdminToTeamAsyncProcessor() {
	}

	public AddSuperAdminToTeamAsyncProcessor(int orgId, String teamName) {
		this.orgId = orgId;
		this.teamName = teamName;
	}

	@Override
	public Object doWork() throws Exception {
		map();
		return true;
	}

	public void map() {
		s_logger.info("Started background job. Mapping all super admin with newly created team " + teamName);
		try {
			RoleDAO roleDao = RoleDAOFactory.getRoleDAO();
			Role role = roleDao.selectByRole(RoleEnum.SUPER_ADMIN.name());
			// An unset or invalid property ends the job before any team is read.
			String adAdminGroupName = System.getProperty("superAdminGroupName");
			if (!StringUtil.isValid(adAdminGroupName)) {
				s_logger.info("Super admin team is not configured.");
				return;
			}
			Org org = null;
			OrgDAO orgDao = OrgDAOFactory.getOrgDAO();
			List<Org> allTeams = orgDao.selectAll();
			// Teams whose parsed name is not valid are skipped, and the scan stops at the first
			// match.
			for (Org o : allTeams) {
				String splittedTeamName = CloudUtil.getOrgName(o.getOrgName());
				if (!StringUtil.isValid(splittedTeamName)) {
					continue;
				}
				if (adAdminGroupName.equalsIgnoreCase(splittedTeamName)) {
					org = o;
					break;
				}
			}
			if (org == null) {
				s_logger.info("Super admin team not found in database");
				return;
			}
			UserOrgDAO userOrgDao = UserOrgDAOFactory.getUserOrgDAO();

			List<UserOrg> superAdminUserOrgs = userOrgDao.selectJoinedDataByOrgId(org.getOrgId());
			s_logger.info("List of users from super admin team those will be mapped with the new team " + this.teamName);
			for (UserOrg uo : superAdminUserOrgs) {
				// A super admin already in the target team takes the update path instead of a
				// second insert, so rerunning the job follows this branch.
				UserOrg userOrg = userOrgDao.selectByUserIdOrgId(uo.getUserId(), this.orgId);
				if (userOrg != null) {
					userOrgDao.updateAdminByUserId(role.getRoleId(), true, userOrg.getUserId(), this.orgId);
					s_logger.info("User " + userOrg.getEmail() + " role updated to super admin in team " + teamName);
					// If the target is the super-admin team itself, the invitation status is left
					// alone; otherwise it becomes accepted unless the target team is an IdP group.
					if (org.getOrgId() != this.orgId) {
						Org o = orgDao.selectByOrgId(this.orgId);
						if (!o.isIdpGroup()) {
							userOrgDao.updateInvitationStatusByUserIdOrgId(UserInvitationType.ACCEPTED.toString(),
									userOrg.getUserId(), userOrg.getOrgId());
						}
					}
					continue;
				}
				// New memberships are created as admin with the accepted status, so no invitation
				// step is needed.
				userOrgDao.insert(uo.getUserId(), this.orgId, true, UserInvitationType.ACCEPTED.toString(),
						role.getRoleId());
				s_logger.info("User " + uo.getUserId() + " mapped to super admin role in team " + teamName);
			}
		} catch (Exception e) {
			s_logger.error("Failed to map all super admins with newly created team " + teamName + ", due to - "
					+ ExceptionUtil.getDetails(e));
		}
	}

}
