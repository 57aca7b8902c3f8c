/*
 * Holds one cell's radio readings in public fields, starting most of them at placeholders (-32768,
 * -16384, "[]" or NOT_PERFORMED codes) and replacing some through setters. setTimestamp and
 * setCellCode take their allowed range from connectionState via
 * NetworkGeneration.fromConnectionType, while setMnc is told the generation and setMcc and
 * setBandwidth check fixed rules. A rejected value is stored as -32768, and nothing throws. The
 * static validators apply the same ranges for callers that hold only a generation.
 */
package com.raltatia;

public final class CellSignalInfo {
    public int quality;
    public NetworkGeneration networkGeneration;
    public int bandwidth;
    public String cellInfoJson;
    public String neighbourList;
    public int signalStrength;
    public int sinr;
    public String name;
    public int cellCode;
    public int lac;
    public String mnc;
    public long timestamp;
    public int cellIdentity;
    public String identifier;
    public int channelNumber;
    public String mcc;
    public int signalDbm;
    public ConnectionType connectionState;

    public CellSignalInfo(String identifier, String name, ConnectionType connectionState) {
        ErrorReporter reporter = ReporterRegistry.reporter;
        this.identifier = "-32768";
        this.name = "-32768";
        this.timestamp = -32768;
        this.cellCode = -32768;
        this.channelNumber = -16384;
        this.bandwidth = -16384;
        this.signalDbm = -16384;
        this.sinr = -16384;
        this.quality = -16384;
        this.signalStrength = -16384;
        this.cellInfoJson = "[]";
        this.neighbourList = "[]";
        this.networkGeneration = NetworkGeneration.UNKNOWN;
        this.mcc = "-16384";
        this.mnc = "-16384";
        this.lac = SensorState.NOT_PERFORMED.getValue();
        this.cellIdentity = TokenState.NOT_PERFORMED.getValue();
        // The placeholders just set for identifier and name are replaced at once, and these
        // setters check nothing, so null arguments are stored as given.
        setIdentifier(identifier);
        setName(name);
        // Assigned last and not checked; the networkGeneration field is not derived from it and
        // stays UNKNOWN.
        this.connectionState = connectionState;
    }

    // Stores the value unless it exceeds the range allowed for the current network generation
    public final void setTimestamp(long timestamp) {
        // A negative value resets only timestamp, but an over-range one also resets cellCode,
        // discarding a code stored earlier. Example: 70000 on a 2G connection exceeds 65535, so
        // both become -32768; on 4G it is below 268435455 and is kept.
        NetworkGeneration generation = NetworkGeneration.fromConnectionType(this.connectionState);
        if (timestamp < 0L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            this.timestamp = -32768;
        } else if ((generation == NetworkGeneration._2G || generation == NetworkGeneration.CDMA) && timestamp > 65535L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            this.timestamp = -32768;
            this.cellCode = -32768;
        } else if ((generation == NetworkGeneration._3G
                || generation == NetworkGeneration._4G
                || generation == NetworkGeneration.TD_SCDMA
                || generation == NetworkGeneration.UNKNOWN)
                && timestamp > 268435455L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            this.timestamp = -32768;
            this.cellCode = -32768;
        } else if (generation == NetworkGeneration._5G && timestamp > 68719476735L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            this.timestamp = -32768;
            this.cellCode = -32768;
        } else {
            this.timestamp = timestamp;
        }
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public final long getTimestampValue() {
        return timestamp;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Checks against the generation passed in, not connectionState: for CDMA the text must parse
     * to 0..32767, so "40000" or "abc" becomes "-32768".
     */
    public final void setMnc(String mnc, NetworkGeneration generation) {
        if (!isValidForType(mnc, generation)) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            mnc = "-32768";
        }
        this.mnc = mnc;
    }

    /**
     * Unlike the non-CDMA check in setMnc, isUsable also rejects "0".
     */
    public final void setMcc(String mcc) {
        if (!isUsable(mcc)) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            mcc = "-32768";
        }
        this.mcc = mcc;
    }

    public final void setCellCode(int cellCode) {
        this.cellCode = validateCellCode(cellCode, NetworkGeneration.fromConnectionType(this.connectionState));
    }

    /**
     * Accepts 0 through 511 inclusive; 512 or -1 is stored as -32768.
     */
    public final void setBandwidth(int bandwidth) {
        if (!(bandwidth >= 0 && bandwidth <= 511)) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            bandwidth = -32768;
        }
        this.bandwidth = bandwidth;
    }

    public final int getSignalStrength() {
        return signalStrength;
    }

    public final int getQuality() {
        return quality;
    }

    /**
     * The limit is 16777215 (2^24 - 1) for 5G and 65535 otherwise, so 70000 passes for 5G but
     * returns -32768 for 4G. A rejection here changes no field.
     */
    public static int validateCellCode(int cellCode, NetworkGeneration generation) {
        int max = generation == NetworkGeneration._5G ? 16777215 : 65535;
        if (cellCode < 0 || cellCode > max) {
            ErrorReporter reporter = ReporterRegistry.reporter;
            return -32768;
        }
        return cellCode;
    }

    /**
     * Limits match setTimestamp: 65535, 268435455 (2^28 - 1) and 68719476735 (2^36 - 1). Each
     * failing branch falls through to the final -32768, and unlike the setter no cellCode is
     * cleared.
     */
    public static long validateTimestamp(long timestamp, NetworkGeneration generation) {
        if (timestamp < 0L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
        } else if ((generation == NetworkGeneration._2G || generation == NetworkGeneration.CDMA) && timestamp > 65535L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
        } else if ((generation == NetworkGeneration._3G
                || generation == NetworkGeneration._4G
                || generation == NetworkGeneration.TD_SCDMA
                || generation == NetworkGeneration.UNKNOWN)
                && timestamp > 268435455L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
        } else if (generation == NetworkGeneration._5G && timestamp > 68719476735L) {
            ErrorReporter reporter = ReporterRegistry.reporter;
        } else {
            return timestamp;
        }
        return -32768;
    }

    /**
     * Null is tested first, so equals is never invoked on a null value.
     */
    public static boolean isUsable(String value) {
        return value != null
                && !value.equals("0")
                && !value.equals(Sentinels.invalidValue)
                && !value.equals(Sentinels.alternateInvalidValue);
    }

    /**
     * For CDMA, empty or non-numeric text makes parseInt throw, which the catch turns into false;
     * other generations accept empty text and "0".
     */
    public static boolean isValidForType(String value, NetworkGeneration generation) {
        if (generation == NetworkGeneration.CDMA) {
            try {
                return value != null && !value.isEmpty() && Integer.parseInt(value) >= 0 && Integer.parseInt(value) <= 32767;
            } catch (Exception exception) {
                return false;
            }
        }
        return value != null && !value.equals(Sentinels.invalidValue) && !value.equals(Sentinels.alternateInvalidValue);
    }

    public final String getCellInfoJson() {
        return cellInfoJson;
    }

    /**
     * Returns lac, which starts at SensorState.NOT_PERFORMED's code and has no setter here.
     */
    public final int getNetworkGeneration() {
        return lac;
    }

    /**
     * Returns the networkGeneration enum, which stays UNKNOWN unless the public field is assigned
     * directly.
     */
    public final NetworkGeneration getCellCode() {
        return networkGeneration;
    }

    public final int getMcc() {
        return cellCode;
    }

    public final String getMnc() {
        return identifier;
    }

    public final String getIdentifier() {
        return mcc;
    }

    public final String getName() {
        return name;
    }

    public final String getMncCode() {
        return mnc;
    }

    /**
     * Returns signalDbm, which no method here sets, so it reads -16384 unless assigned directly.
     */
    public final int getTimestamp() {
        return signalDbm;
    }

    public final int getMncInt() {
        return cellIdentity;
    }

    public final int getBandwidth() {
        return channelNumber;
    }

    public final int getBandwidthCode() {
        return bandwidth;
    }

    public final String getChannelNumber() {
        return neighbourList;
    }

    public final int getBandwidthValue() {
        return sinr;
    }
}
