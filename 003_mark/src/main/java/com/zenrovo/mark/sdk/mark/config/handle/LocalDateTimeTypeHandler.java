/*
 * MyBatis type handler that stores LocalDateTime as text at second precision and reads it back.
 * Writes always use the yyyy-MM-dd HH:mm:ss pattern. All three read overloads go through parse,
 * which accepts ISO 'T' separators and fractional seconds.
 */
package com.zenrovo.mark.sdk.mark.config.handle;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.MappedTypes;

/**
 * SQLite 无日期类型：LocalDateTime 以文本 yyyy-MM-dd HH:mm:ss 存取
 */
@MappedTypes(LocalDateTime.class)
public class LocalDateTimeTypeHandler extends BaseTypeHandler<LocalDateTime> {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, LocalDateTime parameter, JdbcType jdbcType) throws SQLException {
        // Sub-second parts are dropped on write, so a value read back can be earlier than the one
        // stored.
        ps.setString(i, parameter.format(FORMATTER));
    }

    @Override
    public LocalDateTime getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return parse(rs.getString(columnName));
    }

    @Override
    public LocalDateTime getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return parse(rs.getString(columnIndex));
    }

    @Override
    public LocalDateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
        return parse(cs.getString(columnIndex));
    }

    private static LocalDateTime parse(String value) {
        // A null or empty column maps to a null LocalDateTime.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // 兼容带毫秒或 'T' 分隔的文本，只取到秒
        String text = value.replace('T', ' ');
        // Text such as yyyy-MM-ddTHH:mm:ss.SSS becomes yyyy-MM-dd HH:mm:ss after the T is swapped
        // and the text is cut to 19 characters. Shorter text is parsed as is and throws
        // DateTimeParseException if it does not fit the pattern.
        return LocalDateTime.parse(text.length() > 19 ? text.substring(0, 19) : text, FORMATTER);
    }
}
