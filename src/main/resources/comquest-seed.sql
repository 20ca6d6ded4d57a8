-- Fixed rows the code expects; loaded by ComQuestFactory when the database is empty.
INSERT INTO comquest.survey_state (id, keyword) VALUES (1, 'Pending'), (2, 'Canceled'), (3, 'In Progress'), (4, 'Filled'), (5, 'Closed'), (6, 'Invalidated'), (7, 'Reopened');
INSERT INTO comquest.country (id, code, description) VALUES (169, 'PT', 'Portugal');
INSERT INTO comquest.account (id, name, description, country_id) VALUES (1, 'ComQuest', 'Default account', 169);
INSERT INTO comquest.account_user (id, account_id, user_id, can_change_inst_status, can_create_mailings, can_delete, can_see_unrest_surveys) VALUES
	(1, 1, 'bo', 'Y', 'Y', 'Y', 'Y'), (2, 1, 'boro', 'Y', 'Y', 'Y', 'Y'), (3, 1, 'boadmin', 'Y', 'Y', 'Y', 'Y'), (4, 1, 'alladmin', 'Y', 'Y', 'Y', 'Y');
INSERT INTO comquest.account_profile (id, account_id, profile_class_id) VALUES (1, 1, 'user'), (2, 1, 'public'), (3, 1, 'person');
INSERT INTO comquest.person_type (id, account_id, description) VALUES (1, 1, 'Default');
