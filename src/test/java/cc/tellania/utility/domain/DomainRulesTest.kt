/*
 * Unit tests for the pure protocol and rule code: byte codecs, private-protocol replies, log
 * parsing, CSV export, firmware matching and versions, cycling-power cadence, sensor diagnostics
 * and the permission cool-down. Each test builds inputs with bytes and checks decoded values,
 * rejections, or boundary cases.
 */
package cc.tellania.utility.domain

import cc.tellania.utility.data.PermissionPromptPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    /**
     * Each int is truncated to a byte, so 0xFF is stored as -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun codecsReadLittleEndianAndRejectBadFrames() {
        // Little-endian: the low byte comes first, so 0x34, 0x12 reads as 0x1234.
        assertEquals(0x1234, ByteCodec.u16le(bytes(0x34, 0x12)))
        // The signed read of 0xFFFF is -1.
        assertEquals(-1, ByteCodec.i16le(bytes(0xFF, 0xFF)))
        // The delta wraps at 16 bits: from 65535 to 3 is 1 + 3 = 4 steps.
        assertEquals(4, ByteCodec.unsigned16Delta(3, 65535))
        // Too few bytes throws rather than reading past the end.
        assertThrows(ProtocolException::class.java) { ByteCodec.u16le(bytes(0x01)) }
        assertEquals(87, BatteryCodec.decode(bytes(87)))
        // A battery byte of 255 is rejected rather than shown.
        assertThrows(ProtocolException::class.java) { BatteryCodec.decode(bytes(0xFF)) }
        // A 12-byte frame decodes to offset 16, 23.5 °C and -3.0 mA.
        val sensor = SensorCodec.decode(bytes(0x10, 0x00, 1, 2, 3, 4, 235, 0, 0, 0, 0xF4, 0xFF), 5L)
        assertEquals(16, sensor.offset)
        assertEquals(23.5, sensor.temperatureCelsius, 0.0)
        assertEquals(-3.0, sensor.currentMilliamps!!, 0.0)
        // An 8-byte frame still decodes but has no current; 7 bytes is too short.
        assertNull(SensorCodec.decode(ByteArray(8), 0L).currentMilliamps)
        assertThrows(ProtocolException::class.java) { SensorCodec.decode(ByteArray(7), 0L) }
    }

    @Test
    fun privateProtocolEncodesPowerScaleAndDecodesReplies() {
        // The power-scale command is the opcode followed by the percent.
        assertEquals(listOf(0x46, 100), PrivateProtocol.setPowerScale(100).map { it.toInt() })
        // 79 and 121 are rejected, one step outside each end of the accepted range.
        assertThrows(ProtocolException::class.java) { PrivateProtocol.setPowerScale(79) }
        assertThrows(ProtocolException::class.java) { PrivateProtocol.setPowerScale(121) }
        // The version code is little-endian: 0xD2, 0x04 is 1234.
        assertEquals(PrivateResponse.FirmwareVersion(1234), PrivateProtocol.decode(bytes(0x3C, 0xD2, 0x04)))
        assertEquals(PrivateResponse.ModelValue(12), PrivateProtocol.decode(bytes(0x7D, 12)))
        // Six serial bytes become uppercase hex pairs joined by colons.
        assertEquals(PrivateResponse.SerialNumber("0A:0B:0C:0D:0E:FF"), PrivateProtocol.decode(bytes(0x7C, 10, 11, 12, 13, 14, 255)))
        // 1, 2 read little-endian give 0x0201 = 513.
        assertEquals(PrivateResponse.DeviceId(513), PrivateProtocol.decode(bytes(0x30, 1, 2)))
        // The ADC offset is signed: 0xFE, 0xFF is -2.
        assertEquals(PrivateResponse.AdcOffset(-2), PrivateProtocol.decode(bytes(0x35, 0xFE, 0xFF)))
        assertEquals(PrivateResponse.PowerScale(105), PrivateProtocol.decode(bytes(0x3B, 105)))
        // An unrecognised gain code decodes to "unknown" instead of throwing.
        assertEquals(PrivateResponse.AdcGain("unknown"), PrivateProtocol.decode(bytes(0x74, 9)))
        // Only the second byte differs between the two calibration replies, and it alone decides
        // failure or success.
        assertTrue(PrivateProtocol.decode(bytes(0x38, 0x12, 0x34, 0, 0, 0)) is PrivateResponse.CalibrationFailure)
        assertTrue(PrivateProtocol.decode(bytes(0x38, 0x00, 0x34, 0, 0, 0)) is PrivateResponse.CalibrationSuccess)
        assertTrue(PrivateProtocol.decode(bytes(0x14, 0x03, 0, 0)) is PrivateResponse.LogFrame)
        // An unknown opcode gives Unknown; only an empty frame throws.
        assertTrue(PrivateProtocol.decode(bytes(0x99)) is PrivateResponse.Unknown)
        assertThrows(ProtocolException::class.java) { PrivateProtocol.decode(ByteArray(0)) }
        // Enter-DFU is sent without waiting for a write callback.
        assertFalse(BleCommandRules.awaitsWriteCallback(PrivateProtocol.enterDfu))
    }

    @Test
    fun logParserBuildsRecordsFromHeaderRecordAndEndFrames() {
        val parser = DeviceLogParser()
        // The header announces 2 records and starts receiving.
        val header = parser.consume(bytes(0x14, 0x01, 4, 0, 2, 0, 50, 0), 10_000_000L)
        assertEquals(2, header.totalCount)
        assertTrue(header.isReceiving)
        // One record frame carries a 16-byte body, i.e. two 8-byte records.
        val records = parser.consume(
            bytes(0x14, 0x02, 16, 0, 0x34, 0x12, 40, 0, 5, 0, 0xFE, 0xFF, 0x37, 0x12, 50, 0, 0, 0, 0, 0),
            10_500_000L,
        ).records
        assertEquals(listOf(LogEvent.POWER_ON, LogEvent.RUNNING), records.map { it.event })
        assertEquals(10_000_000L - 1_200_000L, records[0].estimatedTimestampMillis)
        assertEquals(-2, records[0].realtimeAverage)
        // The parser was built without temperature support, so records have none.
        assertNull(records[0].temperatureCelsius)
        // The end frame completes the log and stops receiving.
        val end = parser.consume(bytes(0x14, 0x03, 0, 0), 0L)
        assertTrue(end.complete)
        assertFalse(end.isReceiving)
        // These frames are rejected: a 6-byte record body, a wrong leading byte, and a declared
        // length of 8 with only 1 byte present.
        assertThrows(ProtocolException::class.java) { parser.consume(bytes(0x14, 0x02, 6, 0, 0, 0, 0, 0, 0, 0), 0L) }
        assertThrows(ProtocolException::class.java) { parser.consume(bytes(0x15, 0x03, 0, 0), 0L) }
        assertThrows(ProtocolException::class.java) { parser.consume(bytes(0x14, 0x02, 8, 0, 0), 0L) }

        val withTemperature = DeviceLogParser(supportsTemperature = true)
        withTemperature.consume(bytes(0x14, 0x01, 4, 0, 1, 0, 0, 0), 0L)
        // With temperature support the same 8-byte record carries 51.2 °C.
        val record = withTemperature.consume(bytes(0x14, 0x02, 8, 0, 0x00, 0x9A, 0, 0, 0, 0, 0, 0), 0L).records.single()
        assertEquals(LogEvent.RUNNING, record.event)
        assertEquals(51.2, record.temperatureCelsius!!, 1e-9)
    }

    @Test
    fun logRulesAllowTemperatureOnlyForNewModelsAndFirmware() {
        // Model 12 needs firmware 13 (12 fails); model 3 qualifies through the "P 20001" name or
        // the product " s1-2026 " (trimmed, case ignored). Product S2 refuses even model 12, and a
        // null model never qualifies.
        assertTrue(DeviceLogRules.supportsTemperature(12, "P1", 13))
        assertFalse(DeviceLogRules.supportsTemperature(12, "P1", 12))
        assertFalse(DeviceLogRules.supportsTemperature(3, "P1", 20))
        assertTrue(DeviceLogRules.supportsTemperature(3, "P 20001", 20))
        assertTrue(DeviceLogRules.supportsTemperature(3, "P1", 20, " s1-2026 "))
        assertFalse(DeviceLogRules.supportsTemperature(12, "P1", 20, "S2"))
        assertFalse(DeviceLogRules.supportsTemperature(null, "P1", 20))
    }

    @Test
    fun csvExporterAddsTemperatureColumnAndEscapesCells() {
        val records = listOf(
            DeviceLogRecord(10, LogEvent.SLEEP, 0, 5, -1, 0L, 21.55),
            DeviceLogRecord(0x1234, LogEvent.POWER_ON, 0, 0, 0, 0L, null),
        )
        // The SLEEP label contains a comma and quotes to exercise escaping; times render as "t"
        // plus the millis.
        val csv = CsvExporter.render(records, { if (it == LogEvent.SLEEP) "a,\"b\"" else it.name }, { "t$it" }, listOf("n", "time", "f", "e", "z", "r"), "temp")
        val lines = csv.removePrefix("\uFEFF").lines()
        assertEquals("n,time,f,e,z,r,temp", lines[0])
        // Rows are numbered from 1, the field shows as 0x plus four hex digits, the label is
        // quoted with doubled inner quotes, and 21.55 rounds to 21.6.
        assertEquals("1,t0,0x000A,\"a,\"\"b\"\"\",5,-1,21.6", lines[1])
        // A null temperature leaves the last cell empty.
        assertEquals("2,t0,0x1234,POWER_ON,0,0,", lines[2])
        // Without a temperature header no temperature column is written.
        assertEquals("n,time,f,e,z,r", CsvExporter.render(records.drop(1), { "" }, { "" }, listOf("n", "time", "f", "e", "z", "r")).removePrefix("\uFEFF").lines()[0])
    }

    @Test
    fun firmwareRulesVersionsAndFileUrls() {
        // Matching trims both sides and accepts a list; a null matches only a blank product, and
        // any other type (7) never matches.
        assertTrue(FirmwareRules.matchesProduct("S1", " S1 "))
        assertTrue(FirmwareRules.matchesProduct(listOf("S2", "S1"), "S1"))
        assertTrue(FirmwareRules.matchesProduct(null, " "))
        assertFalse(FirmwareRules.matchesProduct(null, "S1"))
        assertFalse(FirmwareRules.matchesProduct(7, "S1"))
        // The last digit is the patch, the one before it the minor, the rest the major: 1234 is
        // 12.3.4 and "13" is 0.1.3. Negatives and non-digit strings give null.
        assertEquals("12.3.4", FirmwareVersion.format(1234))
        assertEquals("0.1.3", FirmwareVersion.format("13"))
        assertNull(FirmwareVersion.format(-1L))
        assertNull(FirmwareVersion.format("1.2"))
        // The trailing slash is dropped and the key is URL-encoded (slash to %2F, space to %20); a
        // blank key gives null.
        assertEquals("https://h/view?key=products%2Ffirmware%2Fa%20b.zip", FileUrl.apiFile("https://h/view/", "products/firmware/a b.zip"))
        assertNull(FileUrl.apiFile("https://h/view", " "))
        // Half the download gives 17, more than the total is held at 35, and an unknown total (-1)
        // gives 1.
        assertEquals(17, FirmwareDownloadRules.workflowProgress(500, 1000))
        assertEquals(1, FirmwareDownloadRules.workflowProgress(5, -1))
        assertEquals(35, FirmwareDownloadRules.workflowProgress(2000, 1000))
    }

    @Test
    fun cyclingPowerParserDerivesCadenceFromCrankDeltas() {
        val parser = CyclingPowerParser()
        // Frame layout: two flag bytes, 16-bit power, a balance byte, 16-bit revolutions and
        // 16-bit crank time, all little-endian.
        fun frame(power: Int, balance: Int, revolutions: Int, time: Int) =
            bytes(0, 0, power and 0xFF, power shr 8 and 0xFF, balance, revolutions and 0xFF, revolutions shr 8, time and 0xFF, time shr 8)
        val first = parser.decode(frame(250, 101, 10, 1024))
        // The first frame has nothing to compare with, so cadence is 0; balance 101 is
        // half-percents, giving 50.5 left and 49.5 right.
        assertEquals(0, first.cadenceRpm)
        assertEquals(250, first.powerWatts)
        assertEquals(50.5, first.leftBalancePercent, 0.0)
        assertEquals(49.5, first.rightBalancePercent, 0.0)
        // Crank time counts 1/1024 s: 2 revolutions in 1024 ticks is 2 per second, 120 rpm.
        assertEquals(120, parser.decode(frame(250, 100, 12, 2048)).cadenceRpm)
        // A repeated frame adds no revolutions, so cadence drops to 0.
        assertEquals(0, parser.decode(frame(250, 100, 12, 2048)).cadenceRpm)
        // One revolution in 683 ticks (about 0.667 s) is 90 rpm.
        assertEquals(90, parser.decode(frame(250, 100, 13, 2048 + 683)).cadenceRpm)
        // One revolution in 3000 ticks (about 2.93 s) is 20 rpm.
        assertEquals(20, parser.decode(frame(250, 100, 14, 2048 + 683 + 3000)).cadenceRpm)
        // Time wraps from 65535 to 1023, a 1024-tick delta, so one revolution is 60 rpm.
        assertEquals(60, parser.decode(frame(250, 100, 14, 65535)).let { parser.decode(frame(250, 100, 15, 1023)) }.cadenceRpm)
        // Balance 202 would be 101%, so the frame is rejected.
        assertThrows(ProtocolException::class.java) { parser.decode(frame(0, 202, 0, 0)) }
    }

    @Test
    fun sensorDiagnosticsAverageAndPermissionCoolDown() {
        // With a 5000 ms window, the sample at 0 is still kept at 5000, giving (2+4)/2 = 3; at
        // 5001 it drops, giving (4+6)/2 = 5.
        val averager = CurrentAverager(5_000)
        assertEquals(2.0, averager.add(2.0, 0), 0.0)
        assertEquals(3.0, averager.add(4.0, 5_000), 0.0)
        assertEquals(5.0, averager.add(6.0, 5_001), 0.0)
        // -2.0 mA is normal, -2.5 abnormal, and a positive 0.25 means charging.
        assertEquals(CurrentStatus.NORMAL, currentStatus(-2.0))
        assertEquals(CurrentStatus.ABNORMAL, currentStatus(-2.5))
        assertEquals(CurrentStatus.CHARGING, currentStatus(0.25))
        // The offset limit is checked at the edges: 1000 passes and -1001 fails.
        assertTrue(isAdcOffsetQualified(1000))
        assertFalse(isAdcOffsetQualified(-1001))
        assertTrue(PermissionPromptPolicy.canPrompt(0L, 1L))
        // One millisecond short of the interval still blocks a prompt; exactly the interval allows
        // it.
        assertFalse(PermissionPromptPolicy.canPrompt(1_000L, 1_000L + PermissionPromptPolicy.REPROMPT_INTERVAL_MILLIS - 1))
        assertTrue(PermissionPromptPolicy.canPrompt(1_000L, 1_000L + PermissionPromptPolicy.REPROMPT_INTERVAL_MILLIS))
        // A blank name falls back to "Unknown Device"; the second name, trimmed, is preferred over
        // the first. isDfu also trims.
        assertEquals("Unknown Device", BleAdvertisementRules.displayName(" ", null))
        assertEquals("P1", BleAdvertisementRules.displayName("cached", " P1 "))
        assertTrue(BleAdvertisementRules.isDfu(" tellania-dfu "))
    }
}
