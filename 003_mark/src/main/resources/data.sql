-- 初始管理员 admin / admin123（BCrypt），角色 ADMIN，拥有全部权限 *:*:*
INSERT OR IGNORE INTO sys_user (id, username, password, real_name, status, created_at, deleted)
VALUES ('1', 'admin', '$2a$10$XEiCEtKFGozX3bQIcRCswu8PSsFKO0R7VLaF.niFaUnXoyuTf0Rnu', '管理员', 1, datetime('now', 'localtime'), 0);

INSERT OR IGNORE INTO sys_role (id, role_name, role_code, description, status, sort_order, created_at, deleted)
VALUES ('1', '管理员', 'ADMIN', '系统管理员', 1, 1, datetime('now', 'localtime'), 0);

INSERT OR IGNORE INTO sys_permission (id, permission_name, permission_code, permission_type, sort_order, status, created_at, deleted)
VALUES ('1', '全部权限', '*:*:*', 1, 1, 1, datetime('now', 'localtime'), 0);

INSERT OR IGNORE INTO sys_user_role (id, user_id, role_id, created_at)
VALUES ('1', '1', '1', datetime('now', 'localtime'));

INSERT OR IGNORE INTO sys_role_permission (id, role_id, permission_id, created_at)
VALUES ('1', '1', '1', datetime('now', 'localtime'));
