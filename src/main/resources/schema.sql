-- Tables named by the given SQL, for the in-memory H2 database of the host stand-in.
CREATE TABLE t_pmts_task_resourceentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fresourcetype VARCHAR(50),
    fsourcename VARCHAR(255),
    fsourcenumber VARCHAR(255),
    fentrysourceid BIGINT,
    fuserld BIGINT,
    fresourcegroup BIGINT,
    fequipmentid BIGINT,
    ftasksourceentryid BIGINT,
    fresourcedemandqty DECIMAL(23, 10),
    fresourcedemandbegindate TIMESTAMP,
    fresourcedemandenddate TIMESTAMP,
    fmpdmresourceid BIGINT,
    foptime2 TIMESTAMP,
    fpublishtime2 TIMESTAMP,
    fpublishtype2 VARCHAR(50),
    fpublishuser2 BIGINT,
    fopuser2 BIGINT,
    foptype2 VARCHAR(50),
    fsourceentryid BIGINT
);
CREATE TABLE t_pmts_pre_task (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT
);
CREATE TABLE t_pmts_post_task (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT
);
CREATE TABLE t_pdm_paramset (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(255),
    fvalue VARCHAR(255),
    fstatus VARCHAR(10),
    fenable VARCHAR(10)
);
CREATE TABLE t_pdm_bomecopentry (
    fentryid BIGINT PRIMARY KEY,
    fecobomid BIGINT,
    fentryversioncontrol VARCHAR(10)
);
