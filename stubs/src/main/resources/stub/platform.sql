CREATE TABLE t_bas_kingscriptlib (fid BIGINT NOT NULL PRIMARY KEY, fseq INT, fscripttype VARCHAR(20));
CREATE TABLE t_bas_kingscriptlib_l (fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fcomment VARCHAR(500));
