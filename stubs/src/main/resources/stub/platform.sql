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
