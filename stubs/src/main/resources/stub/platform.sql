-- Stand-in for the platform's database: the platform tables and views the project's SQL reads, created in H2.
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE T_DESIGNAPPMETAL (FPKID VARCHAR(60) PRIMARY KEY, FID VARCHAR(36), FLOCALEID VARCHAR(10), FNAME NVARCHAR(255),
    FDESCRIPTION NVARCHAR(510), FDATA NVARCHAR(4000));
CREATE TABLE t_meta_bizobj_ext (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizcloudid VARCHAR(36), fappid VARCHAR(36),
    fmasterid VARCHAR(36), fparentid VARCHAR(36), fstatus VARCHAR(10), fispublished VARCHAR(10), fmodeltype VARCHAR(50),
    fcreatorid VARCHAR(36), fcreatedate VARCHAR(40), fmodifierid VARCHAR(36), fmodifydate VARCHAR(40));
CREATE TABLE t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36), fmasterid VARCHAR(36),
    fparentid VARCHAR(36), finheritpath VARCHAR(500), fentityid VARCHAR(36), fmodeltype VARCHAR(50), ftype VARCHAR(10),
    fisinherit VARCHAR(10));
CREATE TABLE t_meta_formdesign_l (fpkid VARCHAR(60) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fnumber VARCHAR(100),
    fname VARCHAR(200));
CREATE TABLE t_meta_bizunitrelform (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fbizunitid VARCHAR(36), fformid VARCHAR(36));
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizappid VARCHAR(36), fistemplate VARCHAR(10),
    fmodeltype VARCHAR(50), ftype VARCHAR(10), finheritpath VARCHAR(500));
CREATE TABLE t_meta_entitydesign_l (fpkid VARCHAR(60) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fnumber VARCHAR(100),
    fname VARCHAR(200));
CREATE VIEW KSQL_USERTABLES AS SELECT TABLE_NAME AS KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE';
CREATE TABLE t_meta_scriptrelpage (fid VARCHAR(36) PRIMARY KEY, fpageid VARCHAR(36), fscriptid VARCHAR(36), fenable CHAR(1));
CREATE TABLE t_bas_kingscriptlib (fid BIGINT NOT NULL PRIMARY KEY, fseq INT, fscripttype VARCHAR(20));
CREATE TABLE t_bas_kingscriptlib_l (fpkid VARCHAR(36) NOT NULL PRIMARY KEY, fid BIGINT NOT NULL, flocaleid VARCHAR(20), fcomment VARCHAR(500));
CREATE TABLE T_BAS_PROGRAMTEMPLATE (FID BIGINT PRIMARY KEY, FTITLE NVARCHAR(255));
CREATE TABLE T_BAS_PROGRAMTEMPLATE_L (FPKID VARCHAR(36) PRIMARY KEY, FID BIGINT, FLOCALEID VARCHAR(10), FTITLE NVARCHAR(255));
CREATE TABLE t_meta_scenecode (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fdescription NVARCHAR(510));
CREATE TABLE t_meta_scenecode_l (fpkid VARCHAR(36) PRIMARY KEY, fid VARCHAR(36), flocaleid VARCHAR(10), fname NVARCHAR(255),
    fdescription NVARCHAR(510));
CREATE TABLE t_bas_coderule (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fbizappid VARCHAR(36));
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255));
CREATE TABLE t_portal_scheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fschemetype VARCHAR(10), fbizappid VARCHAR(36));
CREATE TABLE t_sch_schedule (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fbizappid VARCHAR(36));
CREATE TABLE t_bas_billtype (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fbillformid VARCHAR(100));
CREATE TABLE t_ide_controlschema (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname NVARCHAR(255), fisv VARCHAR(36),
    fmoduleid VARCHAR(100), fbizappid VARCHAR(36));
