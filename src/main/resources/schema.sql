CREATE TABLE IF NOT EXISTS config (
    config_key   TEXT PRIMARY KEY,
    config_value TEXT,
    updated_at   TEXT
);

CREATE TABLE IF NOT EXISTS delivery (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    platform   TEXT NOT NULL,
    job_id     TEXT,
    job_name   TEXT,
    company    TEXT,
    city       TEXT,
    salary     TEXT,
    url        TEXT,
    keyword    TEXT,
    status     INTEGER,
    reason     TEXT,
    score      INTEGER,
    created_at TEXT
);

CREATE INDEX IF NOT EXISTS delivery_platform_job ON delivery (platform, job_id);
