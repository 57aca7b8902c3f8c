/*
 * Collects one network measurement as public fields, filled either from an update object or from a
 * full positional argument list. The update constructor first writes placeholders (-16384 for
 * numbers and text, "[]" for list-like strings, NOT_PERFORMED codes for status fields), then
 * copies the shared fields from BaseUpdate and, by the update's runtime type, either the cell or
 * the Wi-Fi fields; anything the chosen path does not copy keeps its placeholder. markFailed
 * overwrites most fields with -32768 and ERROR or UNKNOWN codes when an update is neither subtype
 * and reports NetworkType.UNKNOWN. The three booleans start false and are never changed here.
 */
package com.raltatia;

public final class MeasurementResult {
    public int bandwidth;
    public String cellId;
    public String cellsDetail;
    public int channel;
    public String extras;
    public String lac;
    public int latency;
    public String neighbours;
    public String operatorName;
    public long timeStart;
    public String uploadUrl;
    public NetworkType networkType;
    public int quality;
    public long bytesIn;
    public String stateLabel;
    public String cells;
    public long bytesOut;
    public int frequency;
    public String rawPayload;
    public int retries;
    public String carrierName;
    public String details;
    public int errorStatus;
    public int packetLoss;
    public int tokenState;
    public boolean finished;
    public int testStatus;
    public long timeEnd;
    public int serviceState;
    public int connectionType;
    public String host;
    public int errorCode;
    public String downloadUrl;
    public int dataStatus;
    public int sensorState;
    public int networkStatus;
    public boolean cancelled;
    public int locationState;
    public int status;
    public int level;
    public boolean saved;

    public MeasurementResult(BaseUpdate update) {
        this.networkType = NetworkType.UNKNOWN;
        this.status = ConnectionType.UNKNOWN.getValue();
        ErrorReporter reporter = ReporterRegistry.reporter;
        this.host = "-16384";
        this.bytesIn = -16384;
        this.bytesOut = -16384;
        this.channel = -16384;
        this.carrierName = "-16384";
        this.operatorName = "-16384";
        // No update method copies timeStart or timeEnd, so through this constructor they stay
        // -16384, or become -32768 after markFailed.
        this.timeStart = -16384L;
        this.timeEnd = -16384L;
        this.cellId = "-16384";
        this.lac = "-16384";
        this.level = -16384;
        this.quality = -16384;
        this.latency = -16384;
        this.packetLoss = -16384;
        this.frequency = -16384;
        this.bandwidth = -16384;
        this.errorCode = -16384;
        this.retries = -16384;
        this.downloadUrl = "-16384";
        this.uploadUrl = "-16384";
        this.testStatus = ExecutionState.NOT_PERFORMED.getValue();
        this.connectionType = NetworkGeneration.NOT_PERFORMED.getValue();
        this.serviceState = ServiceStatus.NOT_PERFORMED.getValue();
        this.cells = "[]";
        this.neighbours = "[]";
        this.dataStatus = DataStatus.NOT_PERFORMED.getValue();
        this.cellsDetail = "[]";
        this.rawPayload = "-16384";
        this.extras = "[]";
        this.networkStatus = NetworkStatusCode.NOT_PERFORMED.getValue();
        this.details = "[]";
        this.locationState = LocationState.NOT_PERFORMED.getValue();
        this.sensorState = SensorState.NOT_PERFORMED.getValue();
        this.tokenState = TokenState.NOT_PERFORMED.getValue();
        // stateLabel holds formatted text rather than the raw code: the NOT_PERFORMED code is
        // turned into a string and passed to ReporterRegistry.format with 1.
        this.stateLabel = ReporterRegistry.format(1, String.valueOf(StateLabelCode.NOT_PERFORMED.getValue()));
        this.errorStatus = ErrorStatusCode.NOT_PERFORMED.getValue();
        this.cancelled = false;
        this.finished = false;
        this.saved = false;
        // Base fields are copied before the subtype branch, so a later markFailed overwrites the
        // copied extras and stateLabel but leaves networkType, bytesIn and level as copied.
        updateFromBase(update);
        // Only one subtype method runs, and CellUpdate is tested first.
        if (update instanceof CellUpdate) {
            updateFromCell((CellUpdate) update);
        } else if (update instanceof WifiUpdate) {
            updateFromWifi((WifiUpdate) update);
        } else if (update.getValue() == NetworkType.UNKNOWN) {
            markFailed();
        }
    }

    /**
     * Rebuilds a result field by field with no checks, so null strings and out-of-range codes are
     * stored as passed. Every placeholder written below is overwritten by an argument; only
     * cancelled, finished and saved keep their false defaults.
     */
    public MeasurementResult(NetworkType networkType,
                      int status,
                      String host,
                      long bytesIn,
                      long bytesOut,
                      int channel,
                      String carrierName,
                      String operatorName,
                      long timeStart,
                      long timeEnd,
                      String cellId,
                      String lac,
                      int level,
                      int quality,
                      int latency,
                      int packetLoss,
                      int frequency,
                      int bandwidth,
                      int errorCode,
                      int retries,
                      String downloadUrl,
                      String uploadUrl,
                      int connectionType,
                      int testStatus,
                      int serviceState,
                      String cells,
                      String neighbours,
                      int dataStatus,
                      String cellsDetail,
                      String rawPayload,
                      String extras,
                      int networkStatus,
                      String details,
                      int locationState,
                      int sensorState,
                      int tokenState,
                      String stateLabel,
                      int errorStatus) {
        this.networkType = NetworkType.UNKNOWN;
        this.status = ConnectionType.UNKNOWN.getValue();
        ErrorReporter reporter = ReporterRegistry.reporter;
        this.host = "-16384";
        this.bytesIn = -16384;
        this.bytesOut = -16384;
        this.channel = -16384;
        this.carrierName = "-16384";
        this.operatorName = "-16384";
        this.timeStart = -16384L;
        this.timeEnd = -16384L;
        this.cellId = "-16384";
        this.lac = "-16384";
        this.level = -16384;
        this.quality = -16384;
        this.latency = -16384;
        this.packetLoss = -16384;
        this.frequency = -16384;
        this.bandwidth = -16384;
        this.errorCode = -16384;
        this.retries = -16384;
        this.downloadUrl = "-16384";
        this.uploadUrl = "-16384";
        this.testStatus = ExecutionState.NOT_PERFORMED.getValue();
        this.connectionType = NetworkGeneration.NOT_PERFORMED.getValue();
        this.serviceState = ServiceStatus.NOT_PERFORMED.getValue();
        this.cells = "[]";
        this.neighbours = "[]";
        this.dataStatus = DataStatus.NOT_PERFORMED.getValue();
        this.cellsDetail = "[]";
        this.rawPayload = "-16384";
        this.extras = "[]";
        this.networkStatus = NetworkStatusCode.NOT_PERFORMED.getValue();
        this.details = "[]";
        this.locationState = LocationState.NOT_PERFORMED.getValue();
        this.sensorState = SensorState.NOT_PERFORMED.getValue();
        this.tokenState = TokenState.NOT_PERFORMED.getValue();
        this.stateLabel = ReporterRegistry.format(1, String.valueOf(StateLabelCode.NOT_PERFORMED.getValue()));
        ErrorStatusCode.NOT_PERFORMED.getValue();
        this.cancelled = false;
        this.finished = false;
        this.saved = false;
        this.networkType = networkType;
        this.status = status;
        this.host = host;
        this.bytesIn = bytesIn;
        this.bytesOut = bytesOut;
        this.channel = channel;
        this.carrierName = carrierName;
        this.operatorName = operatorName;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.cellId = cellId;
        this.lac = lac;
        this.level = level;
        this.quality = quality;
        this.latency = latency;
        this.packetLoss = packetLoss;
        this.frequency = frequency;
        this.bandwidth = bandwidth;
        this.errorCode = errorCode;
        this.retries = retries;
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
        // connectionType arrives here already as an int code, while updateFromCell converts the
        // enum on CellUpdate with getValue().
        this.connectionType = connectionType;
        this.testStatus = testStatus;
        this.serviceState = serviceState;
        this.cells = cells;
        this.neighbours = neighbours;
        this.dataStatus = dataStatus;
        this.cellsDetail = cellsDetail;
        this.rawPayload = rawPayload;
        this.extras = extras;
        this.networkStatus = networkStatus;
        this.details = details;
        this.locationState = locationState;
        this.sensorState = sensorState;
        this.tokenState = tokenState;
        this.stateLabel = stateLabel;
        this.errorStatus = errorStatus;
    }

    /**
     * Copies five fields and can be called again later to refresh them; the other fields are
     * untouched. Values are copied as given, so a null extras or stateLabel replaces the
     * placeholder.
     */
    public final void updateFromBase(BaseUpdate update) {
        this.networkType = update.networkType;
        this.bytesIn = update.bytesIn;
        this.level = update.level;
        this.extras = update.extras;
        this.stateLabel = update.stateLabel;
    }

    /**
     * Writes eight fields; serviceState is also written by updateFromCell, so if both are called
     * on one instance the later call decides its value.
     */
    public final void updateFromWifi(WifiUpdate update) {
        this.carrierName = update.carrierName;
        this.operatorName = update.operatorName;
        this.packetLoss = update.packetLoss;
        this.testStatus = update.testStatus;
        this.serviceState = update.serviceState;
        this.dataStatus = update.dataStatus;
        this.rawPayload = update.rawPayload;
        this.locationState = update.locationState;
    }

    /**
     * Writes 24 fields and leaves alone the ones only updateFromWifi writes: carrierName,
     * operatorName, packetLoss, testStatus, dataStatus, rawPayload and locationState.
     */
    public final void updateFromCell(CellUpdate update) {
        this.status = update.status;
        this.host = update.host;
        this.bytesOut = update.bytesOut;
        this.channel = update.channel;
        this.cellId = update.cellId;
        this.lac = update.lac;
        this.quality = update.quality;
        this.latency = update.latency;
        this.frequency = update.frequency;
        this.bandwidth = update.bandwidth;
        this.errorCode = update.errorCode;
        this.retries = update.retries;
        this.downloadUrl = update.downloadUrl;
        this.uploadUrl = update.uploadUrl;
        this.connectionType = update.connectionType.getValue();
        this.serviceState = update.serviceState;
        this.cells = update.cells;
        this.neighbours = update.neighbours;
        this.cellsDetail = update.cellsDetail;
        this.networkStatus = update.networkStatus;
        this.details = update.details;
        this.sensorState = update.sensorState;
        this.errorStatus = update.errorStatus;
        this.tokenState = update.tokenState;
    }

    /**
     * Numbers and text get -32768 instead of the -16384 placeholder. status, connectionType,
     * testStatus and serviceState get their UNKNOWN codes, and the other status fields get ERROR.
     * networkType, bytesIn, level and the three booleans keep whatever they held.
     */
    public final void markFailed() {
        ErrorReporter reporter = ReporterRegistry.reporter;
        this.carrierName = "-32768";
        this.operatorName = "-32768";
        this.timeStart = -32768L;
        this.timeEnd = -32768L;
        this.packetLoss = -32768;
        this.host = "-32768";
        this.bytesOut = -32768L;
        this.channel = -32768;
        this.cellId = "-32768";
        this.lac = "-32768";
        this.quality = -32768;
        this.frequency = -32768;
        this.latency = -32768;
        this.bandwidth = -32768;
        this.errorCode = -32768;
        this.status = ConnectionType.UNKNOWN.getValue();
        this.retries = -32768;
        this.downloadUrl = "-32768";
        this.uploadUrl = "-32768";
        this.connectionType = NetworkGeneration.UNKNOWN.getValue();
        this.testStatus = ExecutionState.UNKNOWN.getValue();
        this.serviceState = ServiceStatus.UNKNOWN.getValue();
        this.cells = "[]";
        this.neighbours = "[]";
        this.dataStatus = DataStatus.ERROR.getValue();
        this.cellsDetail = "[]";
        this.rawPayload = "-32768";
        this.extras = "[]";
        this.networkStatus = NetworkStatusCode.ERROR.getValue();
        this.details = "[]";
        this.locationState = LocationState.ERROR.getValue();
        this.sensorState = SensorState.ERROR.getValue();
        // Uses the same ReporterRegistry.format call as the constructors, but with the ERROR code.
        this.stateLabel = ReporterRegistry.format(1, String.valueOf(StateLabelCode.ERROR.getValue()));
        this.errorStatus = ErrorStatusCode.ERROR.getValue();
        this.tokenState = TokenState.ERROR.getValue();
    }
}
