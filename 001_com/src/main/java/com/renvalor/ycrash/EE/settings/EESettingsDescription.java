/*
 * Maps each settings area to a fixed help text that a settings screen can show beside it. Every
 * text is prose followed by an HTML anchor with target '_blank' and inline styling, so the value
 * is markup, not plain text, and a caller that escapes HTML would show the tags literally. The
 * constructor binds the text once per constant and getDescription returns it unchanged; nothing
 * else reads or writes the field.
 */
package com.renvalor.ycrash.EE.settings;

public enum EESettingsDescription {
	/**
	 * Help for discard rules, a JSON file of rules that hide chosen false positives or known
	 * issues from results.
	 */
	DISCARD("The Discard Settings feature in yCrash allows you to suppress specific false positives, non-critical issues, or known problems by configuring discard rules in a discard-settings.json file. "
			+ "For more details <a href=\"https://docs.vendor.example/server/app-settings/discard-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for log-error settings, which limit the full artifact capture triggered by a watched
	 * application log to chosen error patterns.
	 */
	LOG_ERROR(
			"The application log file captures various events, errors, and information during execution. The yc-360 script monitors this log for critical errors and, upon detection, triggers a comprehensive 360° capture of troubleshooting artifacts from the application stack. You can configure \"Log error settings\" JSON to do this 360° capture only when certain sensitive errors surface in your application log. "
					+ "For more details <a href=\"https://docs.vendor.example/server/app-settings/log-error-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for automatic removal of incident reports older than a configured age.
	 */
	AUTO_DELETE(
			"The auto-delete feature automatically removes incident reports older than a specified time period, helping to manage storage efficiently. "
					+ "This ensures your dashboard remains clutter-free while retaining only relevant information. "
					+ "For more details <a href=\"https://docs.vendor.example/server/app-settings/delete-incidents.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for restricting chosen resources to administrators who supply a valid admin password.
	 */
	ADMIN_ACCESS(
			"In certain situations, you might want to limit access to specific yCrash resources, allowing only administrators to view them. The 'Restricting Resources Access' feature in yCrash enables you to implement this restriction. By requiring a valid administrator password, you can ensure that only authorized users access these sensitive areas. "
					+ "For more details <a href=\"https://docs.vendor.example/server/app-settings/restricting-resources-access.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for overriding the metric thresholds above which alerts are raised.
	 */
	THRESHOLD(
			"The yCrash application monitors various macro and micro metrics to identify potential problems. When these metric values exceed predefined thresholds, alerts are generated. Through threshold settings, yCrash allows users to customize these values based on the specific needs of their application. "
					+ "For more details <a href=\"https://docs.vendor.example/server/app-settings/threshold-settings.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for the file holding Google Cloud Storage credentials, used when several nodes behind a
	 * load balancer must share uploaded files.
	 */
	GOOGLE_STORAGE(
			"When deploying the yCrash server application across multiple nodes behind a load balancer, it’s essential to utilize a common storage solution like Google Cloud Storage (GCS) for uploaded files. While the default setting stores files locally, the application supports GCS storage, which is beneficial for customers facing space limitations or availability concerns; this file specifies the GCS credentials you have configured. "
					+ "For more details <a href=\"https://docs.vendor.example/server/storage/google-cloud-storage.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Same shared-storage help as the previous constant, but for AWS S3 credentials instead of
	 * Google Cloud Storage.
	 */
	STORAGE_XML(
			"When deploying the yCrash server application across multiple nodes behind a load balancer, it’s essential to utilize a common storage solution like AWS S3 for uploaded files. While the default setting stores files locally, the application also supports S3 storage, making it ideal for customers facing space limitations or availability concerns; this file specifies the AWS S3 credentials you have configured. For more details, click here. "
					+ "For more details <a href=\"https://docs.vendor.example/server/storage/aws-s3-storage.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for the H2 database that caches incident data for the calendar dashboard and must run
	 * in server mode on shared storage when there are several nodes.
	 */
	H2_CONNECTOR_XML(
			"To improve the performance of the calendar dashboard page, incident information is cached in an H2 database. Whenever the yCrash server is installed across multiple nodes, you need to set up the H2 database in server mode on a centralized storage. "
					+ "For more details <a href=\"https://docs.vendor.example/features/faq/h2-database.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for mssql-connector.xml, which holds the settings for connecting to a Microsoft SQL
	 * Server database.
	 */
	MSSQL_CONNECTOR(
			"MS SQL simplifies and standardizes database connectivity, ensuring that applications can securely and reliably access SQL Server. The mssql-connector.xml file contains configuration settings needed to establish a connection to a Microsoft SQL Server database. "
					+ "For more details <a href=\"https://docs.vendor.example/features/faq/ms-sql-server-database.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for the key registry, which replaces one global API key with a separate key per
	 * organization so access can be granted or revoked per organization.
	 */
	KEY_REGISTRY_PROPERTIES_LOCATION(
			"In Enterprise Edition GCeasy, FastThread, HeapHero, yCrash APIs are invoked with one global API key. If you are planning to roll out our service enterprise-wide, you might want to give a unique API key for each organization in the enterprise. This approach will provide you with more granular control. If you decide to grant access or revoke an organization from accessing the service, then this granular control will be of help. "
					+ "For more details <a href=\"https://docs.vendor.example/server/administration/key-registry.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for single sign-on through SAML identity providers, configured in saml.xml.
	 */
	SAML_PROPERTIES("The SAML authentication feature in yCrash enables integration with identity providers for Single Sign-On (SSO), requiring configuration of the saml.xml file and appropriate SAML settings. "
			+ "For more details <a href=\"https://docs.vendor.example/server/administration/single-sign-on.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for the launch settings file, which lists the arguments from the launch file together
	 * with the extra arguments the application adds.
	 */
	LAUNCH_SETTINGS("The launch settings file captures all the arguments specified by the user in the launch file, as well as any additional arguments used by the application. This file provides a comprehensive view of the configuration options applied during the application's startup. "
			+ "For more details <a href=\"https://docs.vendor.example/server/administration/application-arguments.html\" target='_blank' style='text-decoration:none;'><u>click here</u></a>"),
	/**
	 * Help for mail.xml, the SMTP settings behind notification emails for new incidents; its link
	 * points to a section anchor inside the page.
	 */
	MAIL_PROPERTIES_LOCATION(
			"yCrash can be configured to send notification emails whenever new incidents are reported, streamlining the email sending process. The mail.xml file contains essential configuration settings for email functionality, ensuring consistent and secure email communications within applications."
					+ "For more details <a href=\"https://docs.vendor.example/integration/notifications/email-notification.html#step-1-smtp-host-configuration\" target='_blank' style='text-decoration:none;'><u>click here</u></a>");
	
	/**
	 * Set once per constant by the constructor; no setter exists in this enum.
	 */
	private String description;
	
	private EESettingsDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the stored text as is, including its trailing HTML link.
	 */
	public String getDescription() {
		return description;
	}

}
