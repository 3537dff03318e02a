/*
 * Defines the numeric IDs that tag binary payload fields as int constants, one per CommandId built
 * during class initialization, each given names, a code, a description and the one shared
 * registry. The constants fall in three code ranges: 0x0000 to 0x007d under the 32-bit heading,
 * 0x0101 to 0x0110 (0x010e is unused) under 64-bit, and 0x1001 to 0x106c for byte arrays and
 * strings. getName and getConstant answer lookups through that registry, and getName checks the
 * Noise type first. dumpTypes walks the registry and prints it as a C/C++ enum for comparison with
 * the server header, and main runs that dump to standard output.
 */
package com.solrefen.primus.jce.serialization;

import com.solrefen.primus.jce.noise.Noise;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

/** IDs for binary data payload types.
 *  This definition must be observed in C language server source code.
 *
 * @see PayloadBuilder
 * @see CommandId
 */
public class PayloadTypes {

    /**
     * Declared before every constant because Java runs static initializers in textual order, and
     * each constant below passes this object to its CommandId constructor. A by-name reference to
     * it from an earlier static initializer would not compile. It is the only store that getName,
     * getConstant and dumpTypes read. The alias fields, such as CRYSTALS_MODE,
     * STATEFUL_KEY_INDEX_OLD, DERIVATION_STRING and CRYSTALS_OID, copy an existing int and build
     * no CommandId. They therefore add no object of their own, and a lookup by their value returns
     * the same result as their target.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();

    // 32-bit type IDs

    /** no datatype */
    public final static int NOTYPE = new CommandId("NoType", 0x0000, "dataTypeUnknown", "dataTypeUnknown", registry).getHash();
    /** 32-bit (decimal, binary) value */
    public final static int INT32 = new CommandId("Int32", 0x0001, "typeGeneric32Bit", "typeGeneric32Bit", registry).getHash();
    /** key size, typeKeySize */
    public final static int KEYSIZE_INT32 = new CommandId("KeySizeInt32", 0x0002, "typeKeySize", "typeKeySize", registry).getHash();
    /** number of key objects acted upon, typeKeyCount */
    public final static int KEYCOUNT_INT32 = new CommandId("KeyCountInt32", 0x0003, "number of key objects acted upon, typeKeyCount", "typeKeyCount", registry).getHash();
    /** algorithm, typeCryptoMethod */
    public final static int CRYPTOMETHOD_INT32 = new CommandId("CryptoMethodInt32", 0x0004, "algorithm, typeCryptoMethod", "typeCryptoMethod", registry).getHash();
    /** key object type, typeObjectType */
    public final static int OBJECTTYPE_INT32 = new CommandId("ObjectTypeInt32", 0x0005, "key object type, typeObjectType", "typeObjectType", registry).getHash();
    /** key object algorithm type, typeKeyType */
    public final static int OBJECTALGORITHMTYPE_INT32 = new CommandId("ObjectAlgorithmTypeInt32", 0x0006, "key object algorithm type, typeKeyType", "typeKeyType", registry).getHash();
    /** key algorithm algorithm type, typeAlgorithmType */
    public final static int KEYALGORITHMTYPE_INT32 = new CommandId("KeyAlgorithmTypeInt32", 0x0007, "key algorithm algorithm type, typeAlgorithmType", "typeAlgorithmType", registry).getHash();
    /** typeError */
    public final static int ERRORTYPE_INT32 = new CommandId("ErrorTypeInt32", 0x0008, "typeError", "typeError", registry).getHash();
    /** typeTcpCookie */
    public final static int COOKIE = new CommandId("Cookie", 0x0009, "typeTcpCookie", "typeTcpCookie", registry).getHash();
    /** typeMagic */
    public final static int MAGIC = new CommandId("Magic", 0x000a, "typeMagic", "typeMagic", registry).getHash();
    /** typeCtrGcmSize */
    public final static int CTR_GCM_SIZE = new CommandId("CtrGcmSize", 0x000b, "typeCtrGcmSize", "typeCtrGcmSize", registry).getHash();
    /** typeCreationTime */
    public final static int CREATION_TIME = new CommandId("CreationTime", 0x000c, "typeCreationTime", "typeCreationTime", registry).getHash();
    /** typeModificationTime */
    public final static int MODIFICATION_TIME = new CommandId("ModificationTime", 0x000d, "typeModificationTime", "typeModificationTime", registry).getHash();
    /** typeTcpPort */
    public final static int TCP_PORT = new CommandId("TcpPort", 0x000e, "typeTcpPort", "typeTcpPort", registry).getHash();
    /** typeBool */
    public final static int BOOL = new CommandId("Bool", 0x000f, "typeBool", "typeBool", registry).getHash();
    /** typeTestCode */
    public final static int TEST_CODE = new CommandId("TestCode", 0x0010, "typeTestCode", "typeTestCode", registry).getHash();
    /** typeCTime */
    public final static int C_TIME = new CommandId("CTime", 0x0011, "typeCTime", "typeCTime", registry).getHash();
    /** typeConfigBoolean */
    public final static int CONFIG_BOOLEAN = new CommandId("ConfigBoolean", 0x0012, "typeConfigBoolean", "typeConfigBoolean", registry).getHash();
    /** typeCommandId */
    public final static int COMMAND_ID = new CommandId("CommandId", 0x0013, "typeCommandId", "typeCommandId", registry).getHash();
    /** typeMaxUser, typeUserCount */
    public final static int MAX_USER = new CommandId("MaxUser", 0x0014, "typeMaxUser, typeUserCount", "typeUserCount", registry).getHash();
    /** typeSensorCount */
    public final static int SENSOR_COUNT = new CommandId("SensorCount", 0x0015, "typeSensorCount", "typeSensorCount", registry).getHash();
    /** typeSystemTemperatur */
    public final static int SYSTEM_TEMPERATURE = new CommandId("SystemTemperature", 0x0016, "typeSystemTemperatur", "typeSystemTemperatur", registry).getHash();
    /** typeFanSpeed */
    public final static int FAN_SPEED = new CommandId("FanSpeed", 0x0017, "typeFanSpeed", "typeFanSpeed", registry).getHash();
    /** typeInterfaceNumber */
    public final static int INTERFACE_NUMBER = new CommandId("InterfaceNumber", 0x0018, "typeInterfaceNumber", "typeInterfaceNumber", registry).getHash();
    /** typeDipSwitchState */
    public final static int DIP_SWITCH_STATE = new CommandId("DipSwitchState", 0x0019, "typeDipSwitchState", "typeDipSwitchState", registry).getHash();
    /** typeFsmState */
    public final static int FSM_STATE = new CommandId("FsmState", 0x001a, "typeFsmState", "typeFsmState", registry).getHash();
    /** typeKeyAccessFlag */
    public final static int KEY_ACCESS_FLAG = new CommandId("KeyAccessFlag", 0x001b, "typeKeyAccessFlag", "typeKeyAccessFlag", registry).getHash();
    /** typeKeyCapabilityFlag */
    public final static int KEY_CAPABILITY_FLAG = new CommandId("KeyCapabilityFlag", 0x001c, "typeKeyCapabilityFlag", "typeKeyCapabilityFlag", registry).getHash();
    /** typeAlertCount */
    public final static int ALERT_COUNT = new CommandId("AlertCount", 0x001d, "typeAlertCount", "typeAlertCount", registry).getHash();
    /** typeEcCurveId */
    public final static int EC_CURVE_ID = new CommandId("EcCurveId", 0x001e, "typeEcCurveId", "typeEcCurveId", registry).getHash();
    /** typeSoSharesCount */
    public final static int SO_SHARES_COUNT = new CommandId("SoSharesCount", 0x001f, "typeSoSharesCount", "typeSoSharesCount", registry).getHash();
    /** typeCardSlot */
    public final static int CARD_SLOT = new CommandId("CardSlot", 0x0020, "typeCardSlot", "typeCardSlot", registry).getHash();
    /** typeDisplayMsg */
    public final static int DISPLAY_MSG = new CommandId("DisplayMsg", 0x0021, "typeDisplayMsg", "typeDisplayMsg", registry).getHash();
    /** typeSignal */
    public final static int SIGNAL = new CommandId("Signal", 0x0022, "typeSignal", "typeSignal", registry).getHash();
    /** typeCardType */
    public final static int CARD_TYPE = new CommandId("CardType", 0x0023, "typeCardType", "typeCardType", registry).getHash();
    /** typeSequenceIndex */
    public final static int SEQUENCE_INDEX = new CommandId("SequenceIndex", 0x0024, "typeSequenceIndex", "typeSequenceIndex", registry).getHash();
    /** typeIpv4Address */
    public final static int IPV4_ADDRESS = new CommandId("Ipv4Address", 0x0025, "typeIpv4Address", "typeIpv4Address", registry).getHash();
    /** typeUserAction */
    public final static int USER_ACTION = new CommandId("UserAction", 0x0026, "typeUserAction", "typeUserAction", registry).getHash();
    /** typeRequestId */
    public final static int REQUEST_ID = new CommandId("RequestId", 0x0027, "typeRequestId", "typeRequestId", registry).getHash();
    /** typeConnectionStatus */
    public final static int CONNECTION_STATUS = new CommandId("ConnectionStatus", 0x0028, "typeConnectionStatus", "typeConnectionStatus", registry).getHash();
    /** typeBytesToProcess */
    public final static int BYTES_TO_PROCESS = new CommandId("BytesToProcess", 0x0029, "typeBytesToProcess", "typeBytesToProcess", registry).getHash();
    /** typeBytesToAllocate */
    public final static int BYTES_TO_ALLOCATE = new CommandId("BytesToAllocate", 0x002a, "typeBytesToAllocate", "typeBytesToAllocate", registry).getHash();
    /** typeAcceleratorCount */
    public final static int ACCELERATOR_COUNT = new CommandId("AcceleratorCount", 0x002b, "typeAcceleratorCount", "typeAcceleratorCount", registry).getHash();
    /** typeDiagnosticsId */
    public final static int DIAGNOSTICS_ID = new CommandId("DiagnosticsId", 0x002c, "typeDiagnosticsId", "typeDiagnosticsId", registry).getHash();
    /** typePasswordValidTime */
    public final static int PASSWORD_VALID_TIME = new CommandId("PasswordValidTime", 0x002d, "typePasswordValidTime", "typePasswordValidTime", registry).getHash();
    /** typeTimeInMs */
    public final static int TIME_IN_MS = new CommandId("TimeInMs", 0x002e, "typeTimeInMs", "typeTimeInMs", registry).getHash();
    /** typeKeyFieldType */
    public final static int KEY_FIELD_TYPE = new CommandId("KeyFieldType", 0x002f, "typeKeyFieldType", "typeKeyFieldType", registry).getHash();
    /** typeKeyFreefield */
    public final static int KEY_FREEFIELD = new CommandId("KeyFreefield", 0x0030, "typeKeyFreefield", "typeKeyFreefield", registry).getHash();
    /** typeUserSize */
    public final static int USER_SIZE = new CommandId("UserSize", 0x0031, "typeUserSize", "typeUserSize", registry).getHash();
    /** typeCryptoMode */
    public final static int CRYPTO_MODE = new CommandId("CryptoMode", 0x0032, "typeCryptoMode", "typeCryptoMode", registry).getHash();
    /** typeFileSize */
    public final static int FILE_SIZE = new CommandId("FileSize", 0x0033, "typeFileSize", "typeFileSize", registry).getHash();
    /** typeFileCount */
    public final static int FILE_COUNT = new CommandId("FileCount", 0x0034, "typeFileCount", "typeFileCount", registry).getHash();
    /** typeSnoozeTime */
    public final static int SNOOZE_TIME = new CommandId("SnoozeTime", 0x0035, "typeSnoozeTime", "typeSnoozeTime", registry).getHash();
    /** typeCardDataAddress */
    public final static int CARD_DATA_ADDRESS = new CommandId("CardDataAddress", 0x0036, "typeCardDataAddress", "typeCardDataAddress", registry).getHash();
    /** typeCardDataLength */
    public final static int CARD_DATA_LENGTH = new CommandId("CardDataLength", 0x0037, "typeCardDataLength", "typeCardDataLength", registry).getHash();
    /** typeDecanusCount */
    public final static int DECANUS_COUNT = new CommandId("DecanusCount", 0x0038, "typeDecanusCount", "typeDecanusCount", registry).getHash();
    /** typeTamperState */
    public final static int TAMPER_STATE = new CommandId("TamperState", 0x0039, "typeTamperState", "typeTamperState", registry).getHash();
    /** typeSignatureCount */
    public final static int SIGNATURE_COUNT = new CommandId("SignatureCount", 0x003a, "typeSignatureCount", "typeSignatureCount", registry).getHash();
    /** typeEkaOperation */
    public final static int EKA_OPERATION = new CommandId("EkaOperation", 0x003b, "typeEkaOperation", "typeEkaOperation", registry).getHash();
    /** typeApprovalCount */
    public final static int APPROVAL_COUNT = new CommandId("ApprovalCount", 0x003c, "typeApprovalCount", "typeApprovalCount", registry).getHash();
    /** typeCounter */
    public final static int COUNTER = new CommandId("Counter", 0x003d, "typeCounter", "typeCounter", registry).getHash();
    /** typePrimeSize */
    public final static int PRIME_SIZE = new CommandId("PrimeSize", 0x003e, "typePrimeSize", "typePrimeSize", registry).getHash();
    /** typeHashSize */
    public final static int HASH_SIZE = new CommandId("HashSize", 0x003f, "typeHashSize", "typeHashSize", registry).getHash();
    /** typeUrlCount */
    public final static int URL_COUNT = new CommandId("UrlCount", 0x0040, "typeUrlCount", "typeUrlCount", registry).getHash();
    /** typeNodeCount */
    public final static int NODE_COUNT = new CommandId("NodeCount", 0x0041, "typeNodeCount", "typeNodeCount", registry).getHash();
    /** typeUsageRate */
    public final static int USAGE_RATE = new CommandId("UsageRate", 0x0042, "typeUsageRate", "typeUsageRate", registry).getHash();
    /** typeMemorySize */
    public final static int MEMORY_SIZE = new CommandId("MemorySize", 0x0043, "typeMemorySize", "typeMemorySize", registry).getHash();
    /** typeProtocolCount */
    public final static int PROTOCOL_COUNT = new CommandId("ProtocolCount", 0x0044, "typeProtocolCount", "typeProtocolCount", registry).getHash();
    /** typeProtocol */
    public final static int PROTOCOL = new CommandId("Protocol", 0x0045, "typeProtocol", "typeProtocol", registry).getHash();
    /** typeModuleCount */
    public final static int MODULE_COUNT = new CommandId("ModuleCount", 0x0046, "typeModuleCount", "typeModuleCount", registry).getHash();
    /** typeServerCount */
    public final static int SERVER_COUNT = new CommandId("ServerCount", 0x0047, "typeServerCount", "typeServerCount", registry).getHash();
    /** typeRouteCount */
    public final static int ROUTE_COUNT = new CommandId("RouteCount", 0x0048, "typeRouteCount", "typeRouteCount", registry).getHash();
    /** typeSensorId */
    public final static int SENSOR_ID = new CommandId("SensorId", 0x0049, "typeSensorId", "typeSensorId", registry).getHash();
    /** typeFanId */
    public final static int FAN_ID = new CommandId("FanId", 0x004a, "typeFanId", "typeFanId", registry).getHash();
    /** typeSlotCount */
    public final static int SLOT_COUNT = new CommandId("SlotCount", 0x004b, "typeSlotCount", "typeSlotCount", registry).getHash();
    /** typeAlertId */
    public final static int ALERT_ID = new CommandId("AlertId", 0x004c, "typeAlertId", "typeAlertId", registry).getHash();
    /** typeInterfaceCount */
    public final static int INTERFACE_COUNT = new CommandId("InterfaceCount", 0x004d, "typeInterfaceCount", "typeInterfaceCount", registry).getHash();
    /** typeOperatorId */
    public final static int OPERATOR_ID = new CommandId("OperatorId", 0x004e, "typeOperatorId", "typeOperatorId", registry).getHash();
    /** typeHardwareRevision */
    public final static int HARDWARE_REVISION = new CommandId("HardwareRevision", 0x004f, "typeHardwareRevision", "typeHardwareRevision", registry).getHash();
    /** typeLedStatus */
    public final static int LED_STATUS = new CommandId("LedStatus", 0x0050, "typeLedStatus", "typeLedStatus", registry).getHash();
    /** typeDateDay */
    public final static int DATE_DAY = new CommandId("DateDay", 0x0051, "typeDateDay", "typeDateDay", registry).getHash();
    /** typeDateMonth */
    public final static int DATE_MONTH = new CommandId("DateMonth", 0x0052, "typeDateMonth", "typeDateMonth", registry).getHash();
    /** typeDateYear */
    public final static int DATE_YEAR = new CommandId("DateYear", 0x0053, "typeDateYear", "typeDateYear", registry).getHash();
    /** typeTimeHour */
    public final static int TIME_HOUR = new CommandId("TimeHour", 0x0054, "typeTimeHour", "typeTimeHour", registry).getHash();
    /** typeTimeMinute */
    public final static int TIME_MINUTE = new CommandId("TimeMinute", 0x0055, "typeTimeMinute", "typeTimeMinute", registry).getHash();
    /** typeTimeSecond */
    public final static int TIME_SECOND = new CommandId("TimeSecond", 0x0056, "typeTimeSecond", "typeTimeSecond", registry).getHash();
    /** typePinAttempts */
    public final static int PIN_ATTEMPTS = new CommandId("PinAttempts", 0x0057, "typePinAttempts", "typePinAttempts", registry).getHash();
    /** typeSubPrimeSize */
    public final static int SUB_PRIME_SIZE = new CommandId("SubPrimeSize", 0x0058, "typeSubPrimeSize", "typeSubPrimeSize", registry).getHash();
    /** typeTokenCount */
    public final static int TOKEN_COUNT = new CommandId("TokenCount", 0x0059, "typeTokenCount", "typeTokenCount", registry).getHash();
    /** typeGroupCount */
    public final static int GROUP_COUNT = new CommandId("GroupCount", 0x005a, "typeGroupCount", "typeGroupCount", registry).getHash();
    /** typeSignaturesRequired */
    public final static int SIGNATURES_REQUIRED = new CommandId("SignaturesRequired", 0x005b, "typeSignaturesRequired", "typeSignaturesRequired", registry).getHash();
    /** typeKeyFreefieldJce */
    public final static int KEY_FREEFIELD_JCE = new CommandId("KeyFreefieldJce", 0x005c, "typeKeyFreefieldJce", "typeKeyFreefieldJce", registry).getHash();
    /** typeKeyFreefieldPkcs */
    public final static int KEY_FREEFIELD_PKCS = new CommandId("KeyFreefieldPkcs", 0x005d, "typeKeyFreefieldPkcs", "typeKeyFreefieldPkcs", registry).getHash();
    /** typeKeyFreefieldCng */
    public final static int KEY_FREEFIELD_CNG = new CommandId("KeyFreefieldCng", 0x005e, "typeKeyFreefieldCng", "typeKeyFreefieldCng", registry).getHash();
    /** typeCryptoCurrency */
    public final static int CRYPTO_CURRENCY = new CommandId("CryptoCurrency", 0x005f, "typeCryptoCurrency", "typeCryptoCurrency", registry).getHash();
    /** typeKeySecurity */
    public final static int KEY_SECURITY = new CommandId("KeySecurity", 0x0060, "typeKeySecurity", "typeKeySecurity", registry).getHash();
    /** typeKeyIndex */
    public final static int KEY_INDEX = new CommandId("KeyIndex", 0x0061, "typeKeyIndex", "typeKeyIndex", registry).getHash();
    /** typeWindowSize */
    public final static int WINDOW_SIZE = new CommandId("WindowSize", 0x0062, "typeWindowSize", "typeWindowSize", registry).getHash();
    /** typeHsmNoiseSource */
    public final static int HSM_NOISE_SOURCE = new CommandId("HsmNoiseSource", 0x0063, "typeHsmNoiseSource", "typeHsmNoiseSource", registry).getHash();
    /** typePublicSerialNumber */
    public final static int PUBLIC_SERIAL_NUMBER = new CommandId("PublicSerialNumber", 0x0064, "typePublicSerialNumber", "typePublicSerialNumber", registry).getHash();
    /** typeMgmtConfigType */
    public final static int MGMT_CONFIG_TYPE = new CommandId("MgmtConfigType", 0x0065, "typeMgmtConfigType", "typeMgmtConfigType", registry).getHash();
    /** typeCertificateCount */
    public final static int CERTIFICATE_COUNT = new CommandId("CertificateCount", 0x0066, "typeCertificateCount", "typeCertificateCount", registry).getHash();
    /** typeMgmtShareCoordinates */
    public final static int MGMT_SHARE_COORDINATES = new CommandId("MgmtShareCoordinates", 0x0067, "typeMgmtShareCoordinates", "typeMgmtShareCoordinates", registry).getHash();
    /** typeShareCount */
    public final static int SHARE_COUNT = new CommandId("ShareCount", 0x0068, "typeShareCount", "typeShareCount", registry).getHash();
    /** typeUserFlags */
    public final static int USER_FLAGS = new CommandId("UserFlags", 0x0069, "typeUserFlags", "typeUserFlags", registry).getHash();
    /** typeLogStatus */
    public final static int LOG_STATUS = new CommandId("LogStatus", 0x006a, "typeLogStatus", "typeLogStatus", registry).getHash();
    /** typeOperationCount */
    public final static int OPERATION_COUNT = new CommandId("OperationCount", 0x006b, "typeOperationCount", "typeOperationCount", registry).getHash();
    /** typeDataSize */
    public final static int DATA_SIZE = new CommandId("DataSize", 0x006c, "typeDataSize", "typeDataSize", registry).getHash();
    /** typeConfigId */
    public final static int CONFIG_ID = new CommandId("ConfigId", 0x006d, "typeConfigId", "typeConfigId", registry).getHash();
    /** typeOutputBufferBytes */
    public final static int OUTPUT_BUFFER_BYTES = new CommandId("OutputBufferBytes", 0x006e, "typeOutputBufferBytes", "typeOutputBufferBytes", registry).getHash();
    /** typeLogLevel */
    public final static int LOG_LEVEL = new CommandId("LogLevel", 0x006f, "typeLogLevel", "typeLogLevel", registry).getHash();
    /** typeAlertParams */
    public final static int ALERT_PARAMS = new CommandId("AlertParams", 0x0070, "typeAlertParams", "typeAlertParams", registry).getHash();
    /** typeSecureElementType */
    public final static int SECURE_ELEMENT_TYPE = new CommandId("SecureElementType", 0x0071, "typeSecureElementType", "typeSecureElementType", registry).getHash();
    /** typeConnectionCount */
    public final static int CONNECTION_COUNT = new CommandId("ConnectionCount", 0x0072, "typeConnectionCount", "typeConnectionCount", registry).getHash();
    /** typeDlGroup */
    public final static int DL_GROUP = new CommandId("DlGroup", 0x0073, "typeDlGroup", "typeDlGroup", registry).getHash();
    /** typeSaltLen */
    public final static int SALT_LEN = new CommandId("SaltLen", 0x0074, "typeSaltLen", "typeSaltLen", registry).getHash();
    /** typeVersionId */
    public final static int VERSION_ID = new CommandId("VersionId", 0x0075, "typeVersionId", "typeVersionId", registry).getHash();
    /** typeFieldId */
    public final static int FIELD_ID = new CommandId("FieldId", 0x0076, "typeFieldId", "typeFieldId", registry).getHash();
    /** typePqcMode, typeCrystalsMode */
    public final static int PQC_MODE = new CommandId("PqcMode", 0x0077, "typePqcMode, typeCrystalsMode", "typePqcMode", registry).getHash();
    /** Alias of {@link #PQC_MODE} */
    public final static int CRYSTALS_MODE = PQC_MODE;
    /** typeBackupType */
    public final static int BACKUP_TYPE = new CommandId("BackupType", 0x0078, "typeBackupType", "typeBackupType", registry).getHash();
    /** typeAcceleratorId */
    public final static int ACCELERATOR_ID = new CommandId("AcceleratorId", 0x0079, "typeAcceleratorId", "typeAcceleratorId", registry).getHash();
    /** typeIvSize */
    public final static int IV_SIZE = new CommandId("IvSize", 0x007a, "typeIvSize", "typeIvSize", registry).getHash();
    /** typeTreeHeight
      * Also available as {@link PayloadTypes#STATEFUL_KEY_INDEX_OLD}
      */
    public final static int TREE_HEIGHT = new CommandId("TreeHeight", 0x007b, "typeTreeHeight", "typeTreeHeight", registry).getHash();
    /** Use instead {@link PayloadTypes#TREE_HEIGHT} or {@link PayloadTypes#STATEFUL_KEY_INDEX} */
    public final static int STATEFUL_KEY_INDEX_OLD = TREE_HEIGHT;
    /** typeWinternitzCoeff */
    public final static int WINTERNITZ_COEFF = new CommandId("WinternitzCoeff", 0x007c, "typeWinternitzCoeff", "typeWinternitzCoeff", registry).getHash();
    /** typePriority */
    public final static int PRIORITY = new CommandId("Priority", 0x007d, "typePriority", "typePriority", registry).getHash();

    // 64-bit type IDs

    /** typeGeneric64Bit */
    public final static int INT64 = new CommandId("Int64", 0x0101, "typeGeneric64Bit", "typeGeneric64Bit", registry).getHash();
    /** typeSerialNumber */
    public final static int SERIAL_NUMBER = new CommandId("SerialNumber", 0x0102, "typeSerialNumber", "typeSerialNumber", registry).getHash();
    /** typeAlertMessage */
    public final static int ALERT_MESSAGE = new CommandId("AlertMessage", 0x0103, "typeAlertMessage", "typeAlertMessage", registry).getHash();
    /** typeClusterUid typeDeviceUid */
    public final static int CLUSTER_UID = new CommandId("ClusterUid", 0x0104, "typeClusterUid typeDeviceUid", "typeDeviceUid", registry).getHash();
    /** typeStartDate */
    public final static int START_DATE = new CommandId("StartDate", 0x0105, "typeStartDate", "typeStartDate", registry).getHash();
    /** typeEndDate */
    public final static int END_DATE = new CommandId("EndDate", 0x0106, "typeEndDate", "typeEndDate", registry).getHash();
    /** typeTimeInNs, typeSecondsSinceEpoch */
    public final static int TIME_SECONDS_SINCE_EPOCH = new CommandId("SecondsSinceEpoch", 0x0107, "typeTimeInNs, typeSecondsSinceEpoch", "typeSecondsSinceEpoch", registry).getHash();
    /** typeSizeInBytes */
    public final static int SIZE_BYTES = new CommandId("SizeBytes", 0x0108, "typeSizeInBytes", "typeSizeInBytes", registry).getHash();
    /** typeObjectCount64 */
    public final static int OBJECT_COUNT = new CommandId("ObjectCount", 0x0109, "typeObjectCount64", "typeObjectCount64", registry).getHash();
    /** typeHashKeyId */
    public final static int HASH_KEY_ID = new CommandId("HashKeyId", 0x010a, "typeHashKeyId", "typeHashKeyId", registry).getHash();
    /** typeStatefulKeyIndex */
    public final static int STATEFUL_KEY_INDEX = new CommandId("StatefulKeyIndex", 0x010b, "typeStatefulKeyIndex", "typeStatefulKeyIndex", registry).getHash();
    /** typeStatefulKeyUpdate */
    public final static int STATEFUL_KEY_UPDATE = new CommandId("StatefulKeyUpdate", 0x010c, "typeStatefulKeyUpdate", "typeStatefulKeyUpdate", registry).getHash();
    /** typeStatefulKeyTreeSize */
    public final static int STATEFUL_KEY_TREE_SIZE = new CommandId("StatefulKeyTreeSize", 0x010d, "typeStatefulKeyTreeSize", "typeStatefulKeyTreeSize", registry).getHash();
    /** typeSystemTestResponse */
    public final static int SYSTEM_TEST_RESPONSE = new CommandId("SystemTestResponse", 0x010f, "typeSystemTestResponse", "typeSystemTestResponse", registry).getHash();
    /** type64BitCounter - 64-bit counter */
    public final static int COUNTER2 = new CommandId("Counter2", 0x0110, "type64BitCounter", "type64BitCounter", registry).getHash();

    // Misc. type IDs - byte array types

    /** typeGenericString */
    public final static int UTF8STRING = new CommandId("Utf8String", 0x1001, "typeGenericString", "typeGenericString", registry).getHash();
    /** typeIdLabel */
    public final static int LABEL_UTF8STRING = new CommandId("LabelUtf8String", 0x1002, "typeIdLabel", "typeIdLabel", registry).getHash();
    /** typeLoginData
      * login salt/random, and hash response
      */
    public final static int LOGINDATA_BYTES = new CommandId("LoginDataBytes", 0x1003, "login salt/random, and hash response, typeLoginData", "typeLoginData", registry).getHash();
    /** typeSignData */
    public final static int SIGNDATA_BYTES = new CommandId("SignDataBytes", 0x1004, "typeSignData", "typeSignData", registry).getHash();
    /** typePlainData */
    public final static int PLAIN_DATA_BYTES = new CommandId("PlainDataBytes", 0x1005, "typePlainData", "typePlainData", registry).getHash();
    /** typeEncryptedData */
    public final static int ENCRYPTED_DATA_BYTES = new CommandId("EncryptedDataBytes", 0x1006, "typeEncryptedData", "typeEncryptedData", registry).getHash();
    /** typeIvData */
    public final static int IV_DATA_BYTES = new CommandId("IvDataBytes", 0x1007, "typeIvData", "typeIvData", registry).getHash();
    /** typeKeyData */
    public final static int KEYDATA_BYTES = new CommandId("KeyDataBytes", 0x1008, "typeKeyData", "typeKeyData", registry).getHash();
    /** typeCertificateData */
    public final static int CERTIFICATEDATA_BYTES = new CommandId("CertificateDataBytes", 0x1009, "typeCertificateData", "typeCertificateData", registry).getHash();
    /** typeKeyPass */
    public final static int KEYPASS_BYTES = new CommandId("KeyPassBytes", 0x100a, "typeKeyPass", "typeKeyPass", registry).getHash();
    /** typeDeviceName */
    public final static int DEVICENAME_BYTES = new CommandId("DeviceNameBytes", 0x100b, "typeDeviceName", "typeDeviceName", registry).getHash();
    /** typeWrappedKey */
    public final static int WRAPPEDKEY_BYTES = new CommandId("WrappedKeyBytes", 0x100c, "typeWrappedKey", "typeWrappedKey", registry).getHash();
    /** typeVerifyData */
    public final static int VERIFYDATA_BYTES = new CommandId("VerifyDataBytes", 0x100d, "typeVerifyData", "typeVerifyData", registry).getHash();
    /** typeSignatureData */
    public final static int SIGNATUREDATA_BYTES = new CommandId("SignatureDataBytes", 0x100e, "typeSignatureData", "typeSignatureData", registry).getHash();
    /** typeModulus */
    public final static int MODULUS_BYTES = new CommandId("ModulusBytes", 0x100f, "typeModulus", "typeModulus", registry).getHash();
    /** typePublicExponent */
    public final static int PUBLIC_EXPONENT_BYTES = new CommandId("PublicExponentBytes", 0x1010, "typePublicExponent", "typePublicExponent", registry).getHash();
    /** typePrivateExponent */
    public final static int PRIVATE_EXPONENT_BYTES = new CommandId("PrivateExponentBytes", 0x1011, "typePrivateExponent", "typePrivateExponent", registry).getHash();
    /** typePrime */
    public final static int PRIME_BYTES = new CommandId("PrimeBytes", 0x1012, "typePrime", "typePrime", registry).getHash();
    /** typeCoefficient */
    public final static int COEFFICIENT_BYTES = new CommandId("CoefficientBytes", 0x1013, "typeCoefficient", "typeCoefficient", registry).getHash();
    /** typeSubPrime */
    public final static int SUB_PRIME_BYTES = new CommandId("SubPrimeBytes", 0x1014, "typeSubPrime", "typeSubPrime", registry).getHash();
    /** typeBase */
    public final static int BASE_BYTES = new CommandId("BaseBytes", 0x1015, "typeBase", "typeBase", registry).getHash();
    /** typePublicData */
    public final static int PUBLIC_DATA = new CommandId("PublicData", 0x1016, "typePublicData", "typePublicData", registry).getHash();
    /** typeRandomSize */
    public final static int RANDOM_SIZE = new CommandId("RandomSize", 0x1017, "typeRandomSize", "typeRandomSize", registry).getHash();
    /** typeRandomData */
    public final static int RANDOM_DATA = new CommandId("RandomData", 0x1018, "typeRandomData", "typeRandomData", registry).getHash();
    /** typeRandomSeed */
    public final static int RANDOM_SEED = new CommandId("RandomSeed", 0x1019, "typeRandomSeed", "typeRandomSeed", registry).getHash();
    /** typeAadData */
    public final static int AAD_DATA = new CommandId("AadData", 0x101a, "typeAadData", "typeAadData", registry).getHash();
    /** typePSourceData */
    public final static int P_SOURCE_DATA = new CommandId("PSourceData", 0x101b, "typePSourceData", "typePSourceData", registry).getHash();
    /** typeDigestData */
    public final static int DIGEST_DATA = new CommandId("DigestData", 0x101c, "typeDigestData", "typeDigestData", registry).getHash();
    /** typeHashData */
    public final static int HASH_DATA = new CommandId("HashData", 0x101d, "typeHashData", "typeHashData", registry).getHash();
    /** typeDeviceVersion */
    public final static int DEVICE_VERSION = new CommandId("DeviceVersion", 0x101e, "typeDeviceVersion", "typeDeviceVersion", registry).getHash();
    /** typeSoPassword */
    public final static int SO_PASSWORD = new CommandId("SoPassword", 0x101f, "typeSoPassword", "typeSoPassword", registry).getHash();
    /** typeUserId */
    public final static int USER_ID = new CommandId("UserId", 0x1020, "typeUserId", "typeUserId", registry).getHash();
    /** typeConfigString */
    public final static int CONFIG_STRING = new CommandId("ConfigString", 0x1021, "typeConfigString", "typeConfigString", registry).getHash();
    /** typeLogMessage */
    public final static int LOG_MESSAGE = new CommandId("LogMessage", 0x1022, "typeLogMessage", "typeLogMessage", registry).getHash();
    /** typeUserPassword */
    public final static int USER_PASSWORD = new CommandId("UserPassword", 0x1023, "typeUserPassword", "typeUserPassword", registry).getHash();
    /** typePackedSerialMessage, typeNoLongerValid */
    public final static int PACKED_SERIAL_MESSAGE = new CommandId("PackedSerialMessage", 0x1024, "typePackedSerialMessage, typeNoLongerValid", "typeNoLongerValid", registry).getHash();
    /** typeSoData */
    public final static int SO_DATA = new CommandId("SoData", 0x1025, "typeSoData", "typeSoData", registry).getHash();
    /** typeChecksum */
    public final static int CHECKSUM = new CommandId("Checksum", 0x1026, "typeChecksum", "typeChecksum", registry).getHash();
    /** typeEcCurveData */
    public final static int EC_CURVE_DATA = new CommandId("EcCurveData", 0x1027, "typeEcCurveData", "typeEcCurveData", registry).getHash();
    /** typeEcCurvePoint */
    public final static int EC_CURVE_POINT = new CommandId("EcCurvePoint", 0x1028, "typeEcCurvePoint", "typeEcCurvePoint", registry).getHash();
    /** typeEcSharedData, typeSharedData */
    public final static int EC_SHARED_DATA = new CommandId("EcSharedData", 0x1029, "typeEcSharedData, typeSharedData", "typeSharedData", registry).getHash();
    /** typeOrder */
    public final static int ORDER = new CommandId("Order", 0x102a, "typeOrder", "typeOrder", registry).getHash();
    /** typeCofactor */
    public final static int COFACTOR = new CommandId("Cofactor", 0x102b, "typeCofactor", "typeCofactor", registry).getHash();
    /** typeIpv6Address */
    public final static int IPV6_ADDRESS = new CommandId("Ipv6Address", 0x102c, "typeIpv6Address", "typeIpv6Address", registry).getHash();
    /** typeUrl */
    public final static int URL = new CommandId("Url", 0x102d, "typeUrl", "typeUrl", registry).getHash();
    /** typeUserSerial */
    public final static int USER_SERIAL = new CommandId("UserSerial", 0x102e, "typeUserSerial", "typeUserSerial", registry).getHash();
    /** typeUserData */
    public final static int USER_DATA = new CommandId("UserData", 0x102f, "typeUserData", "typeUserData", registry).getHash();
    /** typeClusterData */
    public final static int CLUSTER_DATA = new CommandId("ClusterData", 0x1030, "typeClusterData", "typeClusterData", registry).getHash();
    /** typeObjectId */
    public final static int OBJECT_ID = new CommandId("ObjectId", 0x1031, "typeObjectId", "typeObjectId", registry).getHash();
    /** typeObjectLabel */
    public final static int OBJECT_LABEL = new CommandId("ObjectLabel", 0x1032, "typeObjectLabel", "typeObjectLabel", registry).getHash();
    /** typeObjectData */
    public final static int OBJECT_DATA = new CommandId("ObjectData", 0x1033, "typeObjectData", "typeObjectData", registry).getHash();
    /** typeFileName */
    public final static int FILE_NAME = new CommandId("FileName", 0x1034, "typeFileName", "typeFileName", registry).getHash();
    /** typeSignKey */
    public final static int SIGN_KEY = new CommandId("SignKey", 0x1035, "typeSignKey", "typeSignKey", registry).getHash();
    /** typeEncryptionKey */
    public final static int ENCRYPTION_KEY = new CommandId("EncryptionKey", 0x1036, "typeEncryptionKey", "typeEncryptionKey", registry).getHash();
    /** typeCardPin */
    public final static int CARD_PIN = new CommandId("CardPin", 0x1037, "typeCardPin", "typeCardPin", registry).getHash();
    /** typeDiagnosticsString */
    public final static int DIAGNOSTICS_STRING = new CommandId("DiagnosticsString", 0x1038, "typeDiagnosticsString", "typeDiagnosticsString", registry).getHash();
    /** typeRestorePassword */
    public final static int RESTORE_PASSWORD = new CommandId("RestorePassword", 0x1039, "typeRestorePassword", "typeRestorePassword", registry).getHash();
    /** typeRestorePin */
    public final static int RESTORE_PIN = new CommandId("RestorePin", 0x103a, "typeRestorePin", "typeRestorePin", registry).getHash();
    /** typeKeyFieldValue */
    public final static int KEY_FIELD_VALUE = new CommandId("KeyFieldValue", 0x103b, "typeKeyFieldValue", "typeKeyFieldValue", registry).getHash();
    /** typeFileData */
    public final static int FILE_DATA = new CommandId("FileData", 0x103c, "typeFileData", "typeFileData", registry).getHash();
    /** typeCardData */
    public final static int CARD_DATA = new CommandId("CardData", 0x103d, "typeCardData", "typeCardData", registry).getHash();
    /** typeLicensedModule */
    public final static int LICENSED_MODULE = new CommandId("LicensedModule", 0x103e, "typeLicensedModule", "typeLicensedModule", registry).getHash();
    /** typeDomain */
    public final static int DOMAIN = new CommandId("Domain", 0x103f, "typeDomain", "typeDomain", registry).getHash();
    /** typeDnsServer */
    public final static int DNS_SERVER = new CommandId("DnsServer", 0x1040, "typeDnsServer", "typeDnsServer", registry).getHash();
    /** typeNtpServer */
    public final static int NTP_SERVER = new CommandId("NtpServer", 0x1041, "typeNtpServer", "typeNtpServer", registry).getHash();
    /** typeSyslogServer */
    public final static int SYSLOG_SERVER = new CommandId("SyslogServer", 0x1042, "typeSyslogServer", "typeSyslogServer", registry).getHash();
    /** typeSeclogServer */
    public final static int SECLOG_SERVER = new CommandId("SeclogServer", 0x1043, "typeSeclogServer", "typeSeclogServer", registry).getHash();
    /** typeMacAddress */
    public final static int MAC_ADDRESS = new CommandId("MacAddress", 0x1044, "typeMacAddress", "typeMacAddress", registry).getHash();
    /** typeRouteDestination */
    public final static int ROUTE_DESTINATION = new CommandId("RouteDestination", 0x1045, "typeRouteDestination", "typeRouteDestination", registry).getHash();
    /** typeRouteGateway */
    public final static int ROUTE_GATEWAY = new CommandId("RouteGateway", 0x1046, "typeRouteGateway", "typeRouteGateway", registry).getHash();
    /** typeAcceleratorName */
    public final static int ACCELERATOR_NAME = new CommandId("AcceleratorName", 0x1047, "typeAcceleratorName", "typeAcceleratorName", registry).getHash();
    /** typeCpuInfo */
    public final static int CPU_INFO = new CommandId("CpuInfo", 0x1048, "typeCpuInfo", "typeCpuInfo", registry).getHash();
    /** typeSystemType */
    public final static int SYSTEM_TYPE = new CommandId("SystemType", 0x1049, "typeSystemType", "typeSystemType", registry).getHash();
    /** typeIssuer */
    public final static int ISSUER = new CommandId("Issuer", 0x104a, "typeIssuer", "typeIssuer", registry).getHash();
    /** typeSubject */
    public final static int SUBJECT = new CommandId("Subject", 0x104b, "typeSubject", "typeSubject", registry).getHash();
    /** typeApplication */
    public final static int APPLICATION = new CommandId("Application", 0x104c, "typeApplication", "typeApplication", registry).getHash();
    /** typeConfigInterfaceName */
    public final static int CONFIGINTERFACE_NAME = new CommandId("ConfigInterfaceName", 0x104d, "typeConfigInterfaceName", "typeConfigInterfaceName", registry).getHash();
    /** typeUsageBlob, typeSignBlob */
    public final static int SIGN_BLOB = new CommandId("SignBlob", 0x104e, "typeUsageBlob, typeSignBlob", "typeUsageBlob", registry).getHash();
    /** typeBlockBlob */
    public final static int BLOCK_BLOB = new CommandId("BlockBlob", 0x104f, "typeBlockBlob", "typeBlockBlob", registry).getHash();
    /** typeUnblockBlob */
    public final static int UNBLOCK_BLOB = new CommandId("UnblockBlob", 0x1050, "typeUnblockBlob", "typeUnblockBlob", registry).getHash();
    /** typeModifyBlob */
    public final static int MODIFY_BLOB = new CommandId("ModifyBlob", 0x1051, "typeModifyBlob", "typeModifyBlob", registry).getHash();
    /** typePublicKeyEncoded */
    public final static int PUBLIC_KEY_ENCODED = new CommandId("PublicKeyEncoded", 0x1052, "typePublicKeyEncoded", "typePublicKeyEncoded", registry).getHash();
    /** typeEkaKeyData */
    public final static int EKA_KEY_DATA = new CommandId("EkaKeyData", 0x1053, "typeEkaKeyData", "typeEkaKeyData", registry).getHash();
    /** typeEkaTimeStamp */
    public final static int EKA_TIME_STAMP = new CommandId("EkaTimeStamp", 0x1054, "typeEkaTimeStamp", "typeEkaTimeStamp", registry).getHash();
    /** typeApprovalToken */
    public final static int APPROVAL_TOKEN = new CommandId("ApprovalToken", 0x1055, "typeApprovalToken", "typeApprovalToken", registry).getHash();
    /** typeDerSignature */
    public final static int DER_SIGNATURE = new CommandId("DerSignature", 0x1056, "typeDerSignature", "typeDerSignature", registry).getHash();
    /** typeEkaUsagePayload, typeEkaSignPayload */
    public final static int EKA_SIGN_PAYLOAD = new CommandId("EkaSignPayload", 0x1057, "typeEkaUsagePayload, typeEkaSignPayload", "typeEkaUsagePayload", registry).getHash();
    /** typeEkaModifyPayload */
    public final static int EKA_MODIFY_PAYLOAD = new CommandId("EkaModifyPayload", 0x1058, "typeEkaModifyPayload", "typeEkaModifyPayload", registry).getHash();
    /** typeDisclosureSecret */
    public final static int DISCLOSURE_SECRET = new CommandId("DisclosureSecret", 0x1059, "typeDisclosureSecret", "typeDisclosureSecret", registry).getHash();
    /** typeEkaModifyString */
    public final static int EKA_MODIFY_STRING = new CommandId("EkaModifyString", 0x105a, "typeEkaModifyString", "typeEkaModifyString", registry).getHash();
    /** typeCryptoCurrencyAddress */
    public final static int CRYPTO_CURRENCY_ADDRESS = new CommandId("CryptoCurrencyAddress", 0x105b, "typeCryptoCurrencyAddress", "typeCryptoCurrencyAddress", registry).getHash();
    /** typeKeySeed */
    public final static int KEY_SEED = new CommandId("KeySeed", 0x105c, "typeKeySeed", "typeKeySeed", registry).getHash();
    /** typeChainCode */
    public final static int CHAIN_CODE = new CommandId("ChainCode", 0x105d, "typeChainCode", "typeChainCode", registry).getHash();
    /** typePkcs8Container */
    public final static int PKCS_8_CONTAINER = new CommandId("Pkcs8Container", 0x105e, "typePkcs8Container", "typePkcs8Container", registry).getHash();
    /** Alias of {@link #PKCS_8_CONTAINER} */
    public final static int DERIVATION_STRING = PKCS_8_CONTAINER;
    /** typePkcs8Password */
    public final static int PKCS_8_PASSWORD = new CommandId("Pkcs8Password", 0x105f, "typePkcs8Password", "typePkcs8Password", registry).getHash();
    /** typeXmlKeyData */
    public final static int XML_KEY_DATA = new CommandId("XmlKeyData", 0x1060, "typeXmlKeyData", "typeXmlKeyData", registry).getHash();
    /** typeAuthorizationInfo */
    public final static int AUTHORIZATION_INFO = new CommandId("AuthorizationInfo", 0x1061, "typeAuthorizationInfo", "typeAuthorizationInfo", registry).getHash();
    /** typeTimestampRequest, typeTimestampQuery */
    public final static int TIMESTAMP_REQUEST = new CommandId("TimestampRequest", 0x1062, "typeTimestampRequest, typeTimestampQuery", "typeTimestampQuery", registry).getHash();
    /** typeTimestampResponse */
    public final static int TIMESTAMP_RESPONSE = new CommandId("TimestampResponse", 0x1063, "typeTimestampResponse", "typeTimestampResponse", registry).getHash();
    /** typeMgmtShareParameter */
    public final static int MGMT_SHARE_PARAMETER = new CommandId("MgmtShareParameter", 0x1064, "typeMgmtShareParameter", "typeMgmtShareParameter", registry).getHash();
    /** typeExternalKey */
    public final static int EXTERNAL_KEY = new CommandId("ExternalKey", 0x1065, "typeExternalKey", "typeExternalKey", registry).getHash();
    /** typeCounterId */
    public final static int COUNTER_ID = new CommandId("CounterId", 0x1066, "typeCounterId", "typeCounterId", registry).getHash();
    /** typeGeneralizedTime */
    public final static int GENERALIZED_TIME = new CommandId("GeneralizedTime", 0x1067, "typeGeneralizedTime", "typeGeneralizedTime", registry).getHash();
    /** typeCustomizationParam */
    public final static int CUSTOMIZATION_PARAM = new CommandId("CustomizationParam", 0x1068, "typeCustomizationParam", "typeCustomizationParam", registry).getHash();
    /** typePqcOid, typeCrystalsOid */
    public final static int PQC_OID = new CommandId("PqcOid", 0x1069, "typePqcOid, typeCrystalsOid", "typePqcOid", registry).getHash();
    /** typePqcOid, typeCrystalsOid */
    public final static int CRYSTALS_OID = PQC_OID;
    /** typeEncapsulatedKey */
    public final static int ENCAPSULATED_KEY = new CommandId("EncapsulatedKey", 0x106a, "typeEncapsulatedKey", "typeEncapsulatedKey", registry).getHash();
    /** typeCryptoMethodString */
    public final static int CRYPTO_METHOD_STRING = new CommandId("CryptoMethodString", 0x106b, "typeCryptoMethodString", "typeCryptoMethodString", registry).getHash();
    /** typeEdContext */
    public final static int ED_CONTEXT = new CommandId("EdContext", 0x106c, "typeEdContext", "typeEdContext", registry).getHash();

    /////////////////////////////////////////////////////////////////////////

    /**
     * Return symbolic name of given {@link PayloadTypes} declaration
     */
    static public String getName(int hash) {
        // Checked ahead of the registry because Noise.noiseType is defined outside this class and
        // no CommandId is built for it here, so the registry alone is not given this value. The
        // order matters. If that value ever equalled one of the registered codes, this branch
        // would win, and that code would be reported as "Noise" instead of its own name.
        if (hash == Noise.noiseType)
            return "Noise";

        // Every other hash, alias fields included, is resolved by the registry. An alias such as
        // CRYSTALS_MODE holds the same int as PQC_MODE, so both ask for the same entry and get the
        // same answer. The caller cannot tell from the result which of the two names was used.
        // What comes back for a code that was never registered is decided inside the registry, not
        // here.
        return registry.getName(hash);
    }

    /**
     * Return integer value of given symbolic name
     */
    static public int getConstant(String name) {
        // Reverse of getName, delegated to the registry. Which of a CommandId's strings counts as
        // the name to match is decided there. This method has no special case matching the one in
        // getName. Turning the string "Noise" back into Noise.noiseType therefore depends on the
        // registry alone. Alias field names such as CRYSTALS_MODE were never handed to a
        // CommandId.
        return registry.getConstant(name);
    }

    /**
     * Display up-to-date list of known types - for synchronization checking
     */
    static public void main(String[] args) {
        // Command-line entry point. It prints the version 2 form, the dual C/C++ declaration with
        // its header, to standard output. The text can then be redirected to a file and compared
        // with the server's enum. The arguments are ignored.
        dumpTypes(System.out);
    }

    /**
     * Display up-to-date list of known types - for synchronization checking
     */
    static public void dumpTypes(PrintStream out) {
        // Version 2 is the default. It is the only variant that wraps the declaration in #ifdef
        // __cplusplus blocks, so one text serves both a C and a C++ compiler.
        dumpTypes(out, 2);
    }

    /**
     * Display up-to-date list of known types - for synchronization checking
     */
    static public void dumpTypes(PrintStream out, int version) {

        // The version number only chooses the framing around the entries, never the entry lines
        // themselves. Version 1 prints a single header comment and then a plain C++ enum closed by
        // "};". Version 2 prints a longer header and both a C++ and a C declaration. Any other
        // value, such as 0 or 3, prints no header at all and otherwise produces exactly the
        // version 1 text.
        if (version == 1) out.println("// unixCommands.hpp");
        else if (version == 2) {
            // The version 2 header is two comment lines and a blank line. It ends by opening a
            // preprocessor switch, so that the enum line printed next falls into the C++ branch.
            out.println("// part of unixCommands.hpp");
            // Class.getName returns the fully qualified name, so this line reads
            // com.solrefen.primus.jce.serialization.PayloadTypes. It will change in the output if
            // the class is moved to another package or renamed, which shows up as a difference
            // when the dump is compared with an older copy.
            out.println("// [as generated by " + PayloadTypes.class.getName() + "]");
            // Blank separator between the comment header and the preprocessor block. It affects
            // layout only, but it is part of the text that is compared.
            out.println();
            // Opens the branch taken by C++ compilers. The #else printed right after the enum line
            // switches to the C form, and the #endif after that brings both languages back to the
            // shared entry lines.
            out.println("#ifdef __cplusplus");
        }

        // Printed in every version. The uint16_t underlying type means every code must fit in 16
        // bits. The largest code defined here is 0x106c, well inside that range. A code above
        // 0xFFFF would make the generated C++ declaration invalid, even though the Java side
        // accepts any int value without complaint.
        out.println("enum e_dataType : uint16_t {");
        // Only version 2 adds a separate C opening. C has no enum with a fixed underlying type, so
        // the C branch uses an unnamed typedef enum and names it at the closing brace.
        if (version == 2) {
            // Everything between this #else and the next #endif is seen only by a C compiler. The
            // C++ enum line printed just before it is skipped there.
            out.println("#else");
            // Opens the unnamed C enum. Its type name e_dataType is only attached by the "}
            // e_dataType;" line printed in the closing block, so the two must stay paired.
            out.println("typedef enum   {");
            // Closes the first switch. From here until the next #ifdef __cplusplus, the text is
            // shared by both languages, so the enumerator lines are written once.
            out.println("#endif");
        }

        // one enum entry per registered type

        for (CommandId command : registry.getCommands()) {

            // Entries come out in whatever order registry.getCommands yields them, one line per
            // CommandId. The alias fields built no CommandId, so they produce no line of their
            // own. String.valueOf turns the server-side name into the text printed as the
            // enumerator name.
            String serverSideName = String.valueOf(command.getServerSideName());
            // Separator placed between the name and '='. It is a single space for every entry
            // except the one code overridden a few lines below.
            String blank = " ";

            // The hash serves both as the printed value and as the key for all the layout rules
            // below. Renumbering a constant can therefore move a section heading, change its hex
            // letter case or change its spacing.
            int hash = command.getHash();
            // Section headings are keyed to exact codes: 0x0001 (INT32), 0x0101 (INT64) and 0x1001
            // (UTF8STRING). Each heading is printed just before its own entry, so it lands at the
            // top of its range only if the registry yields entries in ascending order. NOTYPE,
            // code 0x0000, never gets a heading. Removing any of these three codes would drop its
            // heading from the output.
            if (hash == 0x0001) out.println("   // 32-bit type IDs");
            else if (hash == 0x0101) out.println("   // 64-bit type IDs");
            else if (hash == 0x1001) out.println("   // Misc. type IDs");

            // Integer.toHexString yields lower-case digits with no leading zeros. For example,
            // 0x002f gives "2f", 0x010a gives "10a" and 0x1006 gives "1006". A negative int would
            // give eight digits, because the value is treated as unsigned.
            String hexhash = Integer.toHexString(hash);
            // The ranges are half-open and set by code, not by section. 0x002f stays "2f", 0x003e
            // becomes "3E", 0x010a becomes "10A", 0x103f stays "103f", and 0x104a becomes "104A".
            // Codes made only of decimal digits, such as 0x0030 or 0x1040, print the same either
            // way, because only the letters a to f change. Locale.US makes the result independent
            // of the machine's default locale.
            if ((hash >= 0x0030 && hash < 0x1000) || (hash >= 0x1040)) hexhash = hexhash.toUpperCase(Locale.US); // some IDs in upper case
            // For 0x1062, TIMESTAMP_REQUEST, the name is printed directly against "= 0x1062,".
            // Every other entry has " = " between the name and the value. The test is on the
            // number, so any constant given 0x1062 would inherit this spacing.
            if (hash == 0x1062) blank = ""; // no space before '=' for this entry

            // Left-pads the hex text to four digits. "2f" needs two zeros and becomes "002f", "3E"
            // becomes "003E", and four-digit codes such as "1006" need none. Math.max keeps the
            // array size at zero for text longer than four digits, because a negative size would
            // throw NegativeArraySizeException. Such longer codes are printed unpadded.
            char[] zeroes = new char[Math.max(0, 4 - hexhash.length())];
            // Fills the padding buffer with '0' characters. For an empty array this does nothing,
            // and String.valueOf of that array is the empty string.
            Arrays.fill(zeroes, '0');

            // Each entry line is three spaces of indent, the server-side name, the separator, "=
            // 0x", the padding, the hex digits and a trailing comma. For example, 0x003e yields
            // the name followed by " = 0x003E,", and 0x1062 yields the name followed by "=
            // 0x1062,". The final entry also ends in a comma, which is accepted in both C99 and
            // C++11 enumerator lists.
            out.println("   " + serverSideName + blank + "= 0x" + String.valueOf(zeroes) + hexhash + ",");
        }

        // Mirrors the opening switch. Version 2 needs separate C++ and C closings, because the C
        // form must end by naming the typedef while the C++ form is already named.
        if (version == 2) {
            // Starts the C++-only closing branch. Its #else and #endif follow the shared "};"
            // line.
            out.println("#ifdef __cplusplus");
        }
        // Printed in every version. For any version other than 2 it is the only closing line. In
        // version 2 it sits inside the C++ branch opened just above.
        out.println("};");

        // Only version 2 prints the C alternative closing and the final #endif. Other versions
        // stop after "};".
        if (version == 2) {
            // Switches to the C branch of the closing, which matches the typedef enum opened in
            // the C branch of the header.
            out.println("#else");
            // Completes the C typedef by giving the enum the name e_dataType. The C++ side already
            // received that name on its enum line.
            out.println("} e_dataType;");
            // Closes the second preprocessor switch, so the version 2 output holds two balanced
            // #ifdef/#else/#endif blocks around one shared list of entries.
            out.println("#endif");
        }
    }
}
