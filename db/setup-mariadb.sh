#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on this machine, creates the
# database and user named in src/main/resources/umc.properties and loads db/schema.sql.
# It can run more than once without harm.
set -euo pipefail
cd "$(dirname "$0")/.."

prop() { sed -n "s/^$1=//p" src/main/resources/umc.properties | tail -n 1; }
DB_URL=$(prop db.url)
DB_USER=$(prop db.user)
DB_PASSWORD=$(prop db.password)
DB_NAME=${DB_URL##*/}
DB_NAME=${DB_NAME%%\?*}

if ! command -v mariadb >/dev/null 2>&1 || ! [ -x /usr/sbin/mariadbd ]; then
  echo "Installing MariaDB from Debian's packages"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  echo "Starting MariaDB"
  service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb-admin ping --silent

mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`${DB_NAME}\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
CREATE USER IF NOT EXISTS '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
ALTER USER '${DB_USER}'@'localhost' IDENTIFIED BY '${DB_PASSWORD}';
ALTER USER '${DB_USER}'@'127.0.0.1' IDENTIFIED BY '${DB_PASSWORD}';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'localhost';
GRANT ALL PRIVILEGES ON \`${DB_NAME}\`.* TO '${DB_USER}'@'127.0.0.1';
SQL
mariadb -uroot "${DB_NAME}" < db/schema.sql
echo "MariaDB is running; database '${DB_NAME}' is ready for user '${DB_USER}'"
