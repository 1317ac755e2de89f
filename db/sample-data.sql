-- Sample data (optional, for trying UMC with the stand-in's sample directory): one profile of the MINUSCA partition
-- whose rows give the sanity check its database cases. Load with: mariadb umc < db/sample-data.sql
DELETE FROM profiles WHERE name = 'MINUSCA HR (sample)';
INSERT INTO profiles (name, partition_id, created_by) VALUES ('MINUSCA HR (sample)', 'b0000000-0000-0000-0000-000000000002', 'sample');
SET @profile = LAST_INSERT_ID();
INSERT INTO profiles_groups (profile_id, group_id, group_name, created_by) VALUES
  -- a group of units, as a profile group should be
  (@profile, 'd0000000-0000-0000-0000-000000000011', 'UA-MINUSCA-UNITS-HR', 'sample'),
  -- not a group of units, areas or roles: wrong group in profile
  (@profile, 'd0000000-0000-0000-0000-000000000015', 'UA-MINUSCA-STAFF', 'sample'),
  -- no longer in Azure AD: group not existing
  (@profile, 'd0000000-0000-0000-0000-000000000099', 'UA-MINUSCA-UNITS-CLOSED', 'sample');
INSERT INTO profiles_users (profile_id, user_id, user_email, user_name, user_mission, created_by) VALUES
  -- not a member of every profile group: incomplete assignment
  (@profile, 'e0000000-0000-0000-0000-000000000005', 'eva.hr@example.org', 'Eva Hr', 'MINUSCA', 'sample'),
  -- name and mail differ from the directory: attribute discrepancy
  (@profile, 'e0000000-0000-0000-0000-000000000011', 'kim.other@example.org', 'Kim Other', 'UNMISS', 'sample'),
  -- no longer in Azure AD: user not existing
  (@profile, 'e0000000-0000-0000-0000-000000000099', 'leo.gone@example.org', 'Leo Gone', 'MINUSCA', 'sample');
