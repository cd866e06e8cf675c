CREATE TABLE IF NOT EXISTS ai_model_config (
    id TEXT PRIMARY KEY,
    config_name TEXT,
    provider TEXT,
    model_name TEXT,
    api_endpoint TEXT,
    api_key TEXT,
    is_default INTEGER,
    status INTEGER,
    sort_order INTEGER,
    remark TEXT,
    created_at TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS ai_model_param (
    id TEXT PRIMARY KEY,
    config_id TEXT,
    param_name TEXT,
    param_key TEXT,
    param_value TEXT,
    param_type TEXT,
    param_desc TEXT,
    is_required INTEGER,
    sort_order INTEGER,
    created_at TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS file (
    file_id TEXT PRIMARY KEY,
    file_name TEXT,
    file_save_path TEXT,
    file_size INTEGER,
    suffix TEXT,
    created_at TEXT,
    user_id TEXT,
    task_id TEXT,
    file_type TEXT
);

CREATE TABLE IF NOT EXISTS semantic_tree (
    id TEXT PRIMARY KEY,
    userId TEXT,
    name TEXT,
    parentId TEXT,
    mode INTEGER,
    content TEXT,
    tags TEXT,
    industry INTEGER,
    example TEXT,
    createdAt TEXT,
    updatedAt TEXT
);

CREATE TABLE IF NOT EXISTS sub_task (
    subTaskId TEXT PRIMARY KEY,
    taskId TEXT,
    fileName TEXT,
    inputFileId TEXT,
    currentResultFileId TEXT,
    semanticTreeId TEXT,
    fileOutputPath TEXT,
    fileSize TEXT,
    openOcr INTEGER,
    createdAt TEXT,
    completedAt TEXT,
    taskStatus TEXT,
    failedReason TEXT,
    lastModifiedUserId TEXT
);

CREATE TABLE IF NOT EXISTS sys_backup (
    id TEXT PRIMARY KEY,
    backup_name TEXT,
    backup_type INTEGER,
    backup_path TEXT,
    backup_size INTEGER,
    backup_status INTEGER,
    backup_message TEXT,
    created_by TEXT,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_config (
    id TEXT PRIMARY KEY,
    config_name TEXT,
    config_key TEXT,
    config_value TEXT,
    config_type INTEGER,
    status INTEGER,
    remark TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_dept (
    id TEXT PRIMARY KEY,
    parent_id TEXT,
    dept_name TEXT,
    sort_order INTEGER,
    status INTEGER,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_dict_data (
    id TEXT PRIMARY KEY,
    dict_type TEXT,
    dict_label TEXT,
    dict_value TEXT,
    dict_sort INTEGER,
    css_class TEXT,
    list_class TEXT,
    is_default INTEGER,
    status INTEGER,
    remark TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_dict_type (
    id TEXT PRIMARY KEY,
    dict_name TEXT,
    dict_type TEXT,
    status INTEGER,
    remark TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_job (
    id TEXT PRIMARY KEY,
    job_name TEXT,
    job_group TEXT,
    invoke_target TEXT,
    cron_expression TEXT,
    misfire_policy TEXT,
    concurrent INTEGER,
    status INTEGER,
    remark TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_job_log (
    id TEXT PRIMARY KEY,
    job_name TEXT,
    job_group TEXT,
    invoke_target TEXT,
    job_message TEXT,
    status INTEGER,
    exception_info TEXT,
    start_time TEXT,
    end_time TEXT,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_login_log (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    username TEXT,
    login_time TEXT,
    login_status INTEGER,
    login_type TEXT,
    ip_address TEXT,
    browser TEXT,
    os TEXT,
    device TEXT,
    location TEXT,
    login_message TEXT,
    token TEXT,
    logout_time TEXT,
    logout_type TEXT
);

CREATE TABLE IF NOT EXISTS sys_menu (
    id TEXT PRIMARY KEY,
    menu_name TEXT,
    menu_code TEXT,
    parent_id TEXT,
    menu_type INTEGER,
    route_path TEXT,
    component_path TEXT,
    redirect_path TEXT,
    api_url TEXT,
    icon TEXT,
    is_external INTEGER,
    is_cached INTEGER,
    is_visible INTEGER,
    status INTEGER,
    sort_order INTEGER,
    permission_code TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_message (
    id TEXT PRIMARY KEY,
    message_type INTEGER,
    message_title TEXT,
    message_content TEXT,
    biz_type TEXT,
    biz_id TEXT,
    sender_id TEXT,
    sender_name TEXT,
    status INTEGER,
    created_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_notice (
    id TEXT PRIMARY KEY,
    notice_title TEXT,
    notice_type INTEGER,
    notice_content TEXT,
    status INTEGER,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_operation_log (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    username TEXT,
    module TEXT,
    action TEXT,
    method TEXT,
    request_url TEXT,
    request_method TEXT,
    request_params TEXT,
    response_result TEXT,
    ip_address TEXT,
    location TEXT,
    status INTEGER,
    error_msg TEXT,
    cost_time INTEGER,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_permission (
    id TEXT PRIMARY KEY,
    permission_name TEXT,
    permission_code TEXT,
    permission_type INTEGER,
    parent_id TEXT,
    menu_url TEXT,
    api_url TEXT,
    icon TEXT,
    sort_order INTEGER,
    status INTEGER,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_role (
    id TEXT PRIMARY KEY,
    role_name TEXT,
    role_code TEXT,
    description TEXT,
    status INTEGER,
    sort_order INTEGER,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_role_menu (
    id TEXT PRIMARY KEY,
    role_id TEXT,
    menu_id TEXT,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_role_permission (
    id TEXT PRIMARY KEY,
    role_id TEXT,
    permission_id TEXT,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_user_message (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    message_id TEXT,
    read_status INTEGER,
    read_at TEXT,
    created_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_user_online (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    username TEXT,
    token TEXT,
    ip_address TEXT,
    location TEXT,
    browser TEXT,
    os TEXT,
    login_time TEXT,
    last_access_time TEXT,
    expire_time TEXT
);

CREATE TABLE IF NOT EXISTS sys_user_role (
    id TEXT PRIMARY KEY,
    user_id TEXT,
    role_id TEXT,
    created_at TEXT
);

CREATE TABLE IF NOT EXISTS sys_user (
    id TEXT PRIMARY KEY,
    username TEXT,
    password TEXT,
    real_name TEXT,
    email TEXT,
    phone TEXT,
    gender INTEGER,
    avatar TEXT,
    dept_id TEXT,
    status INTEGER,
    last_login_time TEXT,
    last_login_ip TEXT,
    remark TEXT,
    created_by TEXT,
    created_at TEXT,
    updated_by TEXT,
    updated_at TEXT,
    deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tag (
    id TEXT PRIMARY KEY,
    name TEXT,
    user_id TEXT
);

CREATE TABLE IF NOT EXISTS task (
    taskId TEXT PRIMARY KEY,
    taskName TEXT,
    userId TEXT,
    path TEXT,
    ruleType TEXT,
    type TEXT,
    semanticTreeId TEXT,
    openOcr TEXT,
    created_at TEXT,
    taskStatus TEXT
);

CREATE TABLE IF NOT EXISTS task_file_verison (
    task_id TEXT,
    sub_task_id TEXT,
    file_id TEXT,
    version_number INTEGER,
    created_at TEXT,
    user_id TEXT
);

CREATE TABLE IF NOT EXISTS task_log (
    id TEXT PRIMARY KEY,
    task_id TEXT,
    detail TEXT,
    created_at TEXT,
    user_id TEXT,
    action TEXT,
    sub_task_id TEXT
);

CREATE TABLE IF NOT EXISTS task_user (
    user_id TEXT,
    task_id TEXT,
    role TEXT
);
