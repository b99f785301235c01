/*
 * Seeds a fresh Postgres database with two users, a super-admin org and two other orgs, one of
 * them an IdP group. It then runs AddSuperAdminToTeamAsyncProcessor under different
 * superAdminGroupName settings and compares the user_org rows as strings. With no group name, or
 * one matching no org, the table must stay unchanged. With the matching name, both super admins
 * must become accepted admins with the SUPER_ADMIN role in each target org, and repeated runs must
 * add no duplicates.
 */
package com.renvalor.yccloud.servlet;

import static org.junit.jupiter.api.Assertions.*;

import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.connector.TestPostgres;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddSuperAdminToTeamAsyncProcessorTest {

	@TempDir
	Path tempDir;

	@Test
	void mapsSuperAdminTeamIntoNewTeamOnce() throws Exception {
		// Each run starts from an empty database, so the seeded rows are the only data.
		TestPostgres.useFreshDatabase("super_admin_test", tempDir);
		System.setProperty("appOffering", "enterprise");
		execute("INSERT INTO user_ee (user_id, email) VALUES (1, 'a@x.example'), (2, 'b@x.example')",
				"INSERT INTO org (org_id, org_name, is_idp_group) VALUES (1, 'acme:Super Admins', false), "
						+ "(2, 'acme:New', false), (3, 'acme:Idp', true)",
				"INSERT INTO user_org (user_id, org_id, is_admin, invitation_status, role_id) VALUES "
						+ "(1, 1, true, 'ACCEPTED', 2), (2, 1, true, 'ACCEPTED', 2), (2, 2, false, 'PENDING', 3), "
						+ "(2, 3, false, 'PENDING', 3)");
		// Snapshot used to prove that the first two runs change nothing.
		List<String> before = userOrgs();

		// No superAdminGroupName is set yet, so this run is expected to leave user_org untouched.
		new AddSuperAdminToTeamAsyncProcessor(2, "New").run();
		// "acme" is only the prefix of the org name, and the test expects no match for it.
		System.setProperty("superAdminGroupName", "acme");
		new AddSuperAdminToTeamAsyncProcessor(2, "New").run();
		assertEquals(before, userOrgs());

		// The test expects this lowercase name to select the org named "acme:Super Admins".
		System.setProperty("superAdminGroupName", "super admins");
		// The role id is read from the roles table instead of being hard-coded, because its value
		// depends on the seeded roles.
		int superAdmin = RoleDAOFactory.getRoleDAO().selectByRole("SUPER_ADMIN").getRoleId();
		new AddSuperAdminToTeamAsyncProcessor(2, "New").run();
		// A second identical run checks that existing memberships are not inserted again.
		new AddSuperAdminToTeamAsyncProcessor(2, "New").run();
		// For the IdP org, user 2's pending membership gets admin and the super-admin role but
		// keeps PENDING, while user 2's pending row in org 2 becomes ACCEPTED.
		new AddSuperAdminToTeamAsyncProcessor(3, "Idp").run();
		assertEquals(List.of("1 1 true ACCEPTED 2", "2 1 true ACCEPTED 2",
				"1 2 true ACCEPTED " + superAdmin, "2 2 true ACCEPTED " + superAdmin,
				"1 3 true ACCEPTED " + superAdmin, "2 3 true PENDING " + superAdmin), userOrgs());
	}

	/**
	 * Runs each statement in order on one connection and statement.
	 */
	private static void execute(String... queries) throws Exception {
		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
			 Statement statement = connection.createStatement()) {
			for (String query : queries) {
				statement.executeUpdate(query);
			}
		}
	}

	/**
	 * Each row is concatenated into one space-separated string, and ordering by org then user
	 * gives a stable list to compare.
	 */
	private static List<String> userOrgs() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
			 Statement statement = connection.createStatement();
			 ResultSet resultSet = statement.executeQuery("SELECT user_id || ' ' || org_id || ' ' || is_admin || ' ' || "
					 + "invitation_status || ' ' || role_id FROM user_org ORDER BY org_id, user_id")) {
			while (resultSet.next()) {
				rows.add(resultSet.getString(1));
			}
		}
		return rows;
	}
}
