-- Schema of the packaged FastField.sqlite, already at DatabaseHelper.CURRENT_DB_VERSION (5), so no
-- upgrade step runs on the copied file. Column types follow the DDL in DBAdapter where it has any.
-- Regenerate the binary with: python3 buildtools/make_sqlite.py
PRAGMA user_version = 5;

CREATE TABLE User (
    UserId              INTEGER,
    AccountId           INTEGER,
    UserName            VARCHAR,
    Password            VARCHAR,
    FirstName           VARCHAR,
    LastName            VARCHAR,
    SessionToken        VARCHAR,
    SessionExpiration   VARCHAR,
    LastServerLoginDate DATETIME,
    LastLoginDate       DATETIME
);

CREATE TABLE FormDispatch (
    DispatchId            INTEGER,
    UserId                INTEGER,
    AccountId             INTEGER,
    FormId                INTEGER,
    FormName              VARCHAR,
    FormDef               VARCHAR,
    Version               INTEGER,
    RefName               VARCHAR,
    DispatchMessage       VARCHAR,
    FormThumbnailFileName VARCHAR,
    DatePublished         DATETIME,
    DisplayMask           VARCHAR,
    DispatchTitle         VARCHAR,
    DueDate               DATETIME,
    FormGuid              VARCHAR,
    Latitude              DOUBLE,
    Longitude             DOUBLE,
    LocationAddress       VARCHAR,
    Priority              VARCHAR,
    Project               VARCHAR,
    DispatchAttachments   VARCHAR,
    WorkflowStatus        VARCHAR,
    UserGroupUniqueId     VARCHAR NULL,
    IsGroupDispatch       INTEGER DEFAULT 0 NOT NULL
);

CREATE TABLE FormInstance (
    InstanceId            VARCHAR,
    UserId                INTEGER,
    RefId                 VARCHAR,
    AccountId             INTEGER,
    FormId                INTEGER,
    FormName              VARCHAR,
    RefName               VARCHAR,
    FormDef               VARCHAR,
    Version               INTEGER,
    FormStatus            INTEGER,
    DateCreated           DATETIME,
    DateUpdated           DATETIME,
    FormThumbnailFileName VARCHAR,
    DispatchId            INTEGER,
    DisplayMask           VARCHAR,
    DueDate               DATETIME,
    FormGuid              VARCHAR,
    Latitude              DOUBLE,
    Longitude             DOUBLE,
    LocationAddress       VARCHAR,
    Priority              VARCHAR,
    Project               VARCHAR
);

CREATE TABLE FormLibrary (
    FormId                INTEGER,
    UserId                INTEGER,
    AccountId             INTEGER,
    FormName              VARCHAR,
    RefName               VARCHAR,
    FormDef               VARCHAR,
    Version               INTEGER,
    FormThumbnailFileName VARCHAR,
    DatePublished         DATETIME
);

-- Version three tables (doVersionThreeUpgrade).
CREATE TABLE UserGroupUsers (
    AccountId   INTEGER NOT NULL,
    UserId      INTEGER NOT NULL,
    GroupName   VARCHAR NULL,
    FirstName   VARCHAR NULL,
    LastName    VARCHAR NULL,
    UserName    VARCHAR NOT NULL
);

CREATE TABLE DataCache (
    AccountId   INTEGER NOT NULL,
    UserId      INTEGER NOT NULL,
    Key         VARCHAR NOT NULL,
    Value       VARCHAR NULL,
    PRIMARY KEY (UserId, AccountId, Key)
);

-- Tables DBAdapter creates on demand (createLibraryGroupTables, createGlobalListTables,
-- createLookupListTable), as it creates them, with their indexes: it skips both when the table exists.
CREATE TABLE FormLibraryGroup (
    FormLibraryId INTEGER NOT NULL,
    LibraryName   VARCHAR NOT NULL,
    FormCount     INTEGER NOT NULL,
    UserId        INTEGER NOT NULL,
    AccountId     INTEGER NOT NULL
);
CREATE INDEX formLibraryGroup_id_index ON FormLibraryGroup (FormLibraryId);

CREATE TABLE FormLibraryForms (
    FormLibraryId INTEGER NOT NULL,
    FormId        INTEGER NOT NULL,
    PRIMARY KEY (FormLibraryId, FormId)
);

CREATE TABLE GlobalList (
    AccountId   INTEGER NOT NULL,
    Id          VARCHAR NOT NULL,
    ListName    VARCHAR NOT NULL,
    Path        VARCHAR NOT NULL,
    Version     INTEGER NOT NULL,
    CreateDate  VARCHAR NULL,
    UpdateDate  VARCHAR NULL
);
CREATE INDEX accountid_index ON GlobalList (AccountId);
CREATE INDEX list_id_index ON GlobalList (Id);

CREATE TABLE GlobalListValues (
    Id          VARCHAR NOT NULL,
    Name        VARCHAR NOT NULL,
    Value       VARCHAR NOT NULL,
    FilterValue VARCHAR NULL,
    Score       REAL NULL
);
CREATE INDEX id_index ON GlobalListValues (Id);

CREATE TABLE LookupList (
    AccountId   INTEGER NOT NULL,
    ListId      VARCHAR NOT NULL,
    Name        VARCHAR NOT NULL,
    Path        VARCHAR NOT NULL,
    Version     INTEGER NOT NULL,
    CreateDate  VARCHAR NULL,
    UpdateDate  VARCHAR NULL
);
CREATE INDEX accntid_index ON LookupList (AccountId);
CREATE INDEX lookup_id_index ON LookupList (ListId);
