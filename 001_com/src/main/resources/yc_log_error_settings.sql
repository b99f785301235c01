CREATE TABLE IF NOT EXISTS yc_log_error_settings (
    api_key VARCHAR(255),
    app_name VARCHAR(255),
    match_pattern TEXT,
    match_criteria VARCHAR(64),
    count INTEGER,
    time_window VARCHAR(64)
);
