#!/usr/bin/env bash
# Sets up the MariaDB database thestockhop that broker connects to (localhost, user root, empty password):
# installs Debian's mariadb-server when it is missing, starts it without systemd, lets root@localhost
# log in over TCP with the empty password, creates the database and loads its tables. Running it twice does no harm.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	nohup mariadbd-safe >/dev/null 2>&1 &
	for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -u root -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR unix_socket; CREATE DATABASE IF NOT EXISTS thestockhop"
mariadb -u root thestockhop < src/main/resources/thestockhop.sql
echo "database thestockhop ready"
