-- Esquema do servidor de chat; pode ser carregado mais de uma vez
CREATE DATABASE IF NOT EXISTS openchat;
USE openchat;

-- ip e port valem '0' enquanto o usuario esta offline
CREATE TABLE IF NOT EXISTS users (
	id INT NOT NULL PRIMARY KEY,
	login VARCHAR(255) NOT NULL,
	email VARCHAR(255) NOT NULL,
	name VARCHAR(255) NOT NULL,
	password VARCHAR(255) NOT NULL,
	info VARCHAR(255) NOT NULL,
	city VARCHAR(255) NOT NULL,
	ip VARCHAR(64) NOT NULL DEFAULT '0',
	port INT NOT NULL DEFAULT 0
);

-- lista de contatos: contact esta na lista de id
CREATE TABLE IF NOT EXISTS contacts (
	id INT NOT NULL,
	contact INT NOT NULL,
	PRIMARY KEY (id, contact)
);

CREATE USER IF NOT EXISTS 'chatuser'@'127.0.0.1' IDENTIFIED BY 'PASSWORD';
GRANT ALL PRIVILEGES ON openchat.* TO 'chatuser'@'127.0.0.1';
