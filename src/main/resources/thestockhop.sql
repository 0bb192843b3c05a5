-- Tables of the database thestockhop, as Database.java reads and writes them.
-- Money and prices have 2 decimal places; trail is a fraction of the price (0.05 = 5%).

CREATE TABLE IF NOT EXISTS orders (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	account_id INT NOT NULL,
	time_placed DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	symbol VARCHAR(16) NOT NULL,
	action ENUM('Buy','Sell') NOT NULL,
	quantity BIGINT NOT NULL,
	type ENUM('Market','Limit','Stop','Stop-Limit','Trailing Stop') NOT NULL,
	stop_price DECIMAL(14,2),
	limit_price DECIMAL(14,2),
	trail DECIMAL(8,4),
	duration VARCHAR(16),
	notify TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS accounts (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	email VARCHAR(255) NOT NULL,
	phone VARCHAR(32),
	carrier VARCHAR(64),
	cash DECIMAL(14,2) NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS carriers (
	carrier VARCHAR(64) NOT NULL PRIMARY KEY,
	gateway VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS portfolio (
	account_id INT NOT NULL,
	symbol VARCHAR(16) NOT NULL,
	quantity BIGINT NOT NULL,
	price DECIMAL(14,2) NOT NULL,
	PRIMARY KEY (account_id, symbol)
);

CREATE TABLE IF NOT EXISTS history (
	account_id INT NOT NULL,
	time_placed DATETIME NOT NULL,
	symbol VARCHAR(16) NOT NULL,
	action ENUM('Buy','Sell') NOT NULL,
	quantity BIGINT NOT NULL,
	type ENUM('Market','Limit','Stop','Stop-Limit','Trailing Stop') NOT NULL,
	stop_price DECIMAL(14,2),
	limit_price DECIMAL(14,2),
	trail DECIMAL(8,4),
	duration VARCHAR(16),
	price DECIMAL(14,2) NOT NULL,
	commission DECIMAL(14,2) NOT NULL,
	order_value DECIMAL(14,2) NOT NULL,
	account_value DECIMAL(14,2) NOT NULL,
	time_executed DATETIME NOT NULL
);
