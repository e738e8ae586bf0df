/*
 * Maps a ZonedDateTime entity field to a SQL Timestamp and back, applied only where a field names
 * it with @Convert.
 */
package com.melvivik.autobahn.common.convertor;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply=false)
public class ZonedDateTimeConverter
        implements AttributeConverter<ZonedDateTime, Timestamp> {

    @Override
    public Timestamp convertToDatabaseColumn(ZonedDateTime entityValue) {
        // The wall-clock fields are read as UTC and then turned back into the same local
        // date-time, so the offset is dropped: 10:00+02:00 and 10:00Z are both stored as 10:00.
        // Reading back attaches the JVM default zone.
        Instant instant = entityValue.toLocalDateTime().atZone(ZoneId.of("UTC")).toInstant();
        LocalDateTime ld = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
        return Timestamp.valueOf(ld);
    }

    @Override
    public ZonedDateTime convertToEntityAttribute(Timestamp databaseValue) {
        Instant instant = databaseValue.toInstant();
        return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

}
