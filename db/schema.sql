-- Schema of UMC (MariaDB). Times are stored in UTC; it can be loaded more than once.

CREATE TABLE IF NOT EXISTS profiles (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    name         VARCHAR(255) NOT NULL,
    partition_id VARCHAR(64)  NOT NULL,
    created_by   VARCHAR(255),
    created_at   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at   DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_profiles_partition (partition_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profiles_groups (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    profile_id  BIGINT       NOT NULL,
    group_id    VARCHAR(64)  NOT NULL,
    group_name  VARCHAR(255),
    created_by  VARCHAR(255),
    created_at  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_profiles_groups (profile_id, group_id),
    KEY idx_profiles_groups_group (group_id),
    CONSTRAINT fk_profiles_groups_profile FOREIGN KEY (profile_id) REFERENCES profiles (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS profiles_users (
    id                      BIGINT       NOT NULL AUTO_INCREMENT,
    profile_id              BIGINT       NOT NULL,
    user_id                 VARCHAR(64)  NOT NULL,
    user_email              VARCHAR(255),
    user_name               VARCHAR(255),
    user_mission            VARCHAR(255),
    incomplete_assignment   TINYINT               DEFAULT 0,
    incomplete_unassignment TINYINT               DEFAULT 0,
    attr_discrepancy        TINYINT               DEFAULT 0,
    user_not_exists         TINYINT               DEFAULT 0,
    created_by              VARCHAR(255),
    created_at              DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at              DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    UNIQUE KEY uk_profiles_users (profile_id, user_id),
    KEY idx_profiles_users_user (user_id),
    CONSTRAINT fk_profiles_users_profile FOREIGN KEY (profile_id) REFERENCES profiles (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS pending_actions (
    id                    BIGINT       NOT NULL AUTO_INCREMENT,
    action                VARCHAR(64)  NOT NULL,
    `trigger`             VARCHAR(64),
    target_user_id        VARCHAR(64),
    target_user_email     VARCHAR(255),
    target_user_name      VARCHAR(255),
    target_user_mission   VARCHAR(255),
    target_group_id       VARCHAR(64),
    target_group_name     VARCHAR(255),
    target_profile_id     BIGINT,
    target_profile_name   VARCHAR(255),
    trigger_profile_id    BIGINT,
    trigger_profile_name  VARCHAR(255),
    partition_id          VARCHAR(64),
    execution_error_count SMALLINT              DEFAULT 0,
    execution_last_error  TEXT,
    expiration_date       BIGINT,
    created_by_id         VARCHAR(64),
    created_by_email      VARCHAR(255),
    created_at            DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updated_at            DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_pending_actions_partition (partition_id),
    KEY idx_pending_actions_trigger (`trigger`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
