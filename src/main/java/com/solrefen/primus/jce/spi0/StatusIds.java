/*
 * Builds a table of numeric status codes and offers name lookups in both directions, plus a
 * generator that writes the codes as C preprocessor definitions. Each status is a CommandId tied
 * to one shared registry and carries a camel-case name, a numeric value and a macro name. Every
 * vendor status is a small offset with bit 31 set, so the Java constants and the generated macros
 * follow one numbering. getName and getConstant try the registry first and then fall back to the
 * PKCS#11 and errno tables, and errno codes are recognised by their top prefix bits. All entries
 * are created by static initialization in declaration order, so the table is complete before any
 * static method can run.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.provider.PrimusJceConfiguration;
import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Holds only static members; class initialization creates every entry, so the first access to any
 * member fills the whole table at once.
 */
public class StatusIds {
	/**
	 * Read once at class load with a default of true, and it selects the branch of the static
	 * block below; changing the property after the class is loaded does not change WRONG_KEYSIZE,
	 * WRONG_KEYSIZE2 or PKCS11_OBJECT_NOT_FOUND.
	 */
	private static final boolean suppressStatusIdsAliasesForP11 = PrimusJceConfiguration
			.getBooleanProperty("suppressStatusIdsAliasesForP11", true);
	

	/**
	 * Bit 31, the same bit the C dump emits as SOLREFEN_ERROR_BASE ((1ul << 31)).
	 */
	private static final int vendorBits = 0x80000000;

	/**
	 * ORs the vendor bit onto an offset, so vendorCode(5) is 0x80000005, which as a Java int is
	 * the negative value -2147483643; the offsets used here run from 1 to 151, far below bit 31,
	 * so the OR only adds the vendor bit.
	 */
	private static int vendorCode(int i) {
		return vendorBits | i;
	}

	/**
	 * Must stay above the constants, because static fields initialize in textual order and every
	 * CommandId below is constructed against this instance; if it were declared lower, they would
	 * receive a null registry.
	 */
	private static final CommandIdRegistry registry = new CommandIdRegistry();

	/**
	 * The only entry with value 0; dumpStati treats a zero hash as the no-error line and prints
	 * the base macros right after it. Each constant keeps only getHash() of its CommandId, so
	 * names and macro strings are reached through the registry alone.
	 */
	public static final int OK = new CommandId("Ok", 0, "ERR_OK", registry).getHash();
	/**
	 * From here on each status takes the next vendor offset; the third argument is the macro name
	 * that dumpStati writes, and it may differ from the Java name, as ERR_UNEXPECTED_DATA_TYPE
	 * does here.
	 */
	public static final int UNKNOWN_DATATYPE = new CommandId(
			"UnknownDatatype", vendorCode(1), "ERR_UNEXPECTED_DATA_TYPE", registry).getHash();
	public static final int BUFFER_TOO_SMALL = new CommandId(
			"BufferTooSmall", vendorCode(2), "ERR_BUFFER_TOO_SMALL", registry).getHash();

	public static final int DUPLICATE_ENTRY = new CommandId(
			"DuplicateEntry", vendorCode(3), "ERR_DUPLICATE_ENTRY", registry).getHash();

	public static final int ALIASES_NO_MORE_ENTRIES = new CommandId(
			"AliasesNoMoreEntries", vendorCode(4), "ERR_NO_MORE_KEYS", registry).getHash();
	public static final int PUBLIC_KEY_NOT_FOUND = new CommandId(
			"PublicKeyNotFound", vendorCode(5), "ERR_PUBLIC_KEY_NOT_FOUND", registry).getHash();
	public static final int PRIVATE_KEY_NOT_FOUND = new CommandId(
			"PrivateKeyNotFound", vendorCode(6), "ERR_PRIVATE_KEY_NOT_FOUND", registry).getHash();
	public static final int BLOCK_CIPHER_KEY_NOT_FOUND = new CommandId(
			"BlockCipherKeyNotFound", vendorCode(7), "ERR_BLOCK_CIPHER_KEY_NOT_FOUND", registry).getHash();
	public static final int INVALID_BLOCK_CIPHER = new CommandId(
			"InvalidBlockCipher", vendorCode(8), "ERR_INVALID_BLOCK_CIPHER", registry).getHash();

	public static final int INVALID_MECHANISM = new CommandId("InvalidMechanism", vendorCode(9), "ERR_INVALID_MECHANISM", registry).getHash();

	public static final int OBJECT_NOT_FOUND = new CommandId(
			"ObjectNotFound", vendorCode(10), "ERR_OBJECT_NOT_FOUND", registry).getHash();

	public static final int LOGIN_FAILED = new CommandId("LoginFailed", vendorCode(11), "ERR_LOGIN_FAILED", registry).getHash();

	public static final int USER_NOT_LOGGED_IN = new CommandId(
			"UserNotLoggedIn", vendorCode(12), "ERR_USER_NOT_LOGGED_IN", registry).getHash();
	public static final int USER_NOT_FOUND = new CommandId("UserNotFound", vendorCode(13), "ERR_USER_NOT_FOUND", registry).getHash();

	public static final int KEY_PASSWORD_MISMATCH = new CommandId(
			"KeyPasswordMismatch", vendorCode(14), "ERR_KEY_PASS_MISMATCH", registry).getHash();

	public static final int UNKNOWN_TYPE = new CommandId("UnknownType", vendorCode(15), "ERR_UNKNOWN_TYPE", registry).getHash();
	public static final int KEYPASSWORD_REQUIRED = new CommandId(
			"KeypasswordRequired", vendorCode(16), "ERR_KEYPASS_NOT_FOUND", registry).getHash();

	public static final int MISSING_PARAMETER = new CommandId(
			"MissingParameter", vendorCode(17), "ERR_MISSING_PARAMETER", registry).getHash();

	public static final int KEY_NOT_FOUND = new CommandId("KeyNotFound", vendorCode(18), "ERR_KEY_NOT_FOUND", registry).getHash();

	public static final int UNKNOWN_COMMAND = new CommandId(
			"UnknownCommand", vendorCode(19), "ERR_UNKNOWN_COMMAND", registry).getHash();
	public static final int INVALID_SIZE = new CommandId("InvalidSize", vendorCode(20), "ERR_INVALID_SIZE", registry).getHash();

	public static final int USER_ALREADY_LOGGED_IN = new CommandId(
			"UserAlreadyLoggedIn", vendorCode(21), "ERR_USER_ALREADY_LOGGED_IN", registry).getHash();
	public static final int LOGIN_PENDING = new CommandId(
			"LoginPending", vendorCode(22), "ERR_LOGIN_PENDING", registry).getHash();

	public static final int SESSION_NOT_FOUND = new CommandId(
			"SessionNotFound", vendorCode(23), "ERR_SESSION_NOT_FOUND", registry).getHash();

	public static final int MAX_CONNECTIONS_EXCEEDED = new CommandId(
			"MaxConnectionsExceeded", vendorCode(24), "ERR_MAX_CONNECTIONS_EXCEEDED", registry).getHash();

	public static final int EXCESS_FIELDS = new CommandId("ExcessFields", vendorCode(25), "ERR_DESERIALIZATION_EXCESS_FIELDS", registry).getHash();

	public static final int LINE_ALREADY_ENCRYPTED = new CommandId(
			"LineAlreadyEncrypted", vendorCode(26), "ERR_LINE_ALREADY_ENCRYPTED", registry).getHash();

	public static final int ENCRYPTION_NOT_SETUP = new CommandId(
			"EncryptionNotSetup", vendorCode(27), "ERR_ENCRYPTION_NOT_SETUP", registry).getHash();

	public static final int NO_UPDATE_PRESENT = new CommandId(
			"NoUpdatePresent", vendorCode(28), "ERR_NO_UPDATE_PRESENT", registry).getHash();

	public static final int UPDATE_FAILED = new CommandId("UpdateFailed", vendorCode(29), "ERR_UPDATE_FAILED", registry).getHash();

	public static final int CREATE_CLONE_FAILED = new CommandId(
			"CreateCloneFailed", vendorCode(30), "ERR_CREATE_CLONE_FAILED", registry).getHash();
	public static final int IMPORT_CLONE_FAILED = new CommandId(
			"ImportCloneFailed", vendorCode(31), "ERR_IMPORT_CLONE_FAILED", registry).getHash();

	public static final int NOT_ALLOWED = new CommandId("NotAllowed", vendorCode(32), "ERR_NOT_ALLOWED", registry).getHash();
	public static final int CRYPTO_NOT_AVAILABLE = new CommandId(
			"CryptoNotAvailable", vendorCode(33), "ERR_CRYPTO_NOT_AVAILABLE", registry).getHash();

	public static final int NO_RENEGOTIATION_PENDING = new CommandId(
			"NoRenegotiationPending", vendorCode(34), "ERR_NO_RENEGOTIATION_PENDING", registry).getHash();
	public static final int CONNECTION_STATE_INVALID = new CommandId(
			"ConnectionStateInvalid", vendorCode(35), "ERR_CONNECTION_STATE_INVALID", registry).getHash();

	public static final int RENEGOTIATION = new CommandId("Renegotiation", vendorCode(36), "ERR_RENEGOTIATION", registry).getHash();
	public static final int WRITING_LOG_FAILED = new CommandId(
			"WritingLogFailed", vendorCode(37), "ERR_WRITING_LOG_FAILED", registry).getHash();
	public static final int SET_TIME_FAILED = new CommandId("SetTimeFailed", vendorCode(38), "ERR_SET_TIME_FAILED", registry).getHash();

	public static final int RESERVED_ERROR = new CommandId("ReservedError", vendorCode(39), "RESERVERED_ERROR", registry)
			.getHash();

	public static final int NTP_RESTART_FAILED = new CommandId(
			"NtpRestartFailed", vendorCode(40), "ERR_NTP_RESTART_FAILED", registry).getHash();

	public static final int CLONE_NOT_ALLOWED = new CommandId(
			"CloneNotAllowed", vendorCode(41), "ERR_CLONE_NOT_ALLOWED", registry).getHash();

	public static final int KEY_IMPORT_NOT_ALLOWED = new CommandId(
			"KeyImportNotAllowed", vendorCode(42), "ERR_KEY_IMPORT_NOT_ALLOWED", registry).getHash();

	public static final int WRITE_CONFIG_FAILED = new CommandId(
			"WriteConfigFailed", vendorCode(43), "ERR_WRITE_CONFIG_FAILED", registry).getHash();

	public static final int INVALID_ETHERNET_INTERFACE = new CommandId(
			"InvalidEthernetInterface", vendorCode(44), "ERR_INVALID_ETHERNET_INTERFACE", registry).getHash();

	public static final int INVALID_CONFIG_VALUE = new CommandId(
			"InvalidConfigValue", vendorCode(45), "ERR_INVALID_CONFIG_VALUE", registry).getHash();

	public static final int JCE_CRYPTO_LOG_NOT_ALLOWED = new CommandId(
			"JceCryptoLogNotAllowed", vendorCode(46), "ERR_CRYPTO_LOG_NOT_ALLOWED", registry).getHash();

	public static final int NO_MORE_LOGS = new CommandId("NoMoreLogs", vendorCode(47), "ERR_NO_MORE_LOGS", registry).getHash();

	public static final int CONFIG_PARAM_NOT_MODIFIABLE = new CommandId(
			"ConfigParamNotModifiable", vendorCode(48), "ERR_CONFIG_PARAM_NOT_MODIFIABLE", registry).getHash();

	public static final int NO_MORE_USERS_ALLOWED = new CommandId(
			"NoMoreUsersAllowed", vendorCode(49), "ERR_NO_MORE_USERS_ALLOWED", registry).getHash();

	public static final int ROLLBACK_FAILED = new CommandId("RollbackFailed", vendorCode(50), "ERR_ROLLBACK_FAILED", registry).getHash();

	public static final int NO_USB_DEVICE_PRESENT = new CommandId(
			"NoUsbDevicePresent", vendorCode(51), "ERR_NO_USB_DEVICE_PRESENT", registry).getHash();
	public static final int DEVICE_NOT_READABLE = new CommandId(
			"DeviceNotReadable", vendorCode(52), "ERR_DEVICE_NOT_READABLE", registry).getHash();

	public static final int CLONE_KEY_NOT_RECOGNIZED = new CommandId(
			"CloneKeyNotRecognized", vendorCode(53), "ERR_CLONE_KEY_NOT_RECOGNIZED", registry).getHash();

	public static final int CREATE_CLONE_KEY_FAILED = new CommandId(
			"CreateCloneKeyFailed", vendorCode(54), "ERR_CREATE_CLONE_KEY_FAILED", registry).getHash();

	public static final int PASSWORD_EXPIRED = new CommandId("PasswordExpired", vendorCode(55), "ERR_PASSWORD_EXPIRED", registry).getHash();

	public static final int PAYLOAD_TOO_BIG = new CommandId("PayloadTooBig", vendorCode(56), "ERR_PAYLOAD_TOO_BIG", registry).getHash();

	public static final int LENGTH_MISMATCH = new CommandId("LengthMismatch", vendorCode(57), "ERR_LENGTH_MISMATCH", registry).getHash();

	public static final int TIMER_CREATION_FAILED = new CommandId(
			"TimerCreationFailed", vendorCode(58), "ERR_TIMER_CREATION_FAILED", registry).getHash();

	public static final int CONNECT_TIMEOUT = new CommandId("ConnectTimeout", vendorCode(59), "ERR_CONNECT_TIMEOUT", registry).getHash();

	public static final int ARCHIVE_FAILED = new CommandId("ArchiveFailed", vendorCode(60), "ERR_ARCHIVE_FAILED", registry).getHash();
	public static final int FAILED_TO_OPEN = new CommandId("FailedToOpen", vendorCode(61), "ERR_FAILED_TO_OPEN", registry).getHash();

	public static final int SYSTEM_STATE_MISMATCH = new CommandId(
			"SystemStateMismatch", vendorCode(62), "ERR_SYSTEM_STATE_MISMATCH", registry).getHash();

	public static final int OUT_OF_MEMORY = new CommandId("OutOfMemory", vendorCode(63), "ERR_OUT_OF_MEMORY", registry).getHash();
	public static final int XML_READ_ERROR = new CommandId("XmlReadError", vendorCode(64), "ERR_XML_READ_ERROR", registry).getHash();
	public static final int XML_WRITE_ERROR = new CommandId("XmlWriteError", vendorCode(65), "ERR_XML_WRITE_ERROR", registry).getHash();

	public static final int SYSLOG_FAILED = new CommandId("SyslogFailed", vendorCode(66), "ERR_SYSLOG_FAILED", registry).getHash();

	public static final int DHCP_FAILED = new CommandId("DhcpFailed", vendorCode(67), "ERR_DHCP_FAILED", registry).getHash();

	public static final int NTPD_FAILED = new CommandId("NtpdFailed", vendorCode(68), "ERR_NTPD_FAILED", registry).getHash();

	public static final int SYSTEM_TEST = new CommandId("SystemTest", vendorCode(69), "ERR_SYSTEM_TEST", registry).getHash();

	public static final int BOTAN_CRYPTO_OPERATION = new CommandId(
			"BotanCryptoOperation", vendorCode(70), "ERR_BOTAN_CRYPTO_OPERATION", registry).getHash();

	public static final int INVALID_FLAG_COUNT = new CommandId("InvalidFlagCount", vendorCode(71), "ERR_INVALID_FLAG_COUNT", registry).getHash();

	public static final int NO_SO_DATA_AVAILABLE = new CommandId(
			"NoSodataAvailable", vendorCode(72), "ERR_NO_SO_DATA_AVAILABLE", registry).getHash();

	public static final int PRELOAD_FAILED = new CommandId("PreloadFailed", vendorCode(73), "ERR_PRELOAD_FAILED", registry).getHash();

	public static final int CONNECTION_EXPIRING = new CommandId(
			"ConnectionExpiring", vendorCode(74), "ERR_CONNECTION_EXPIRING", registry).getHash();

	public static final int SNMP_FAILED = new CommandId("SnmpFailed", vendorCode(75), "ERR_SNMP_FAILED", registry).getHash();

	public static final int IPTABLES_FAILED = new CommandId("IptablesFailed", vendorCode(76), "ERR_IPTABLES_FAILED", registry).getHash();

	public static final int LABEL_TOO_LONG = new CommandId("LabelTooLong", vendorCode(77), "ERR_LABEL_TOO_LONG", registry).getHash();

	public static final int TCP_RECEIVE_ERROR = new CommandId("TcpReceiveError", vendorCode(78), "ERR_RECEIVE_ERROR", registry).getHash();

	public static final int BACKUP_RESTORE_NOT_ALLOWED = new CommandId(
			"BackupRestoreNotAllowed", vendorCode(79), "ERR_BACKUP_RESTORE_NOT_ALLOWED", registry).getHash();
	public static final int BACKUP_FAILED = new CommandId("BackupFailed", vendorCode(80), "ERR_BACKUP_FAILED", registry).getHash();

	public static final int RESTORE_GENESIS_MISMATCH = new CommandId(
			"RestoreGenesisMismatch", vendorCode(81), "ERR_RESTORE_GENESIS_MISMATCH", registry).getHash();

	public static final int RESTORE_FAILED = new CommandId("RestoreFailed", vendorCode(82), "ERR_RESTORE_FAILED", registry).getHash();

	public static final int NO_BACKUP_KEY_AVAILABLE = new CommandId(
			"NoBackupKeyAvailable", vendorCode(83), "ERR_NO_BACKUP_KEY_AVAILABLE", registry).getHash();

	public static final int NO_BACKUP_UID_AVAILABLE = new CommandId(
			"NoBackupUidAvailable", vendorCode(84), "ERR_NO_BACKUP_UID_AVAILABLE", registry).getHash();

	public static final int KEY_EXPORT_NOT_ALLOWED = new CommandId(
			"KeyExportNotAllowed", vendorCode(85), "ERR_KEY_EXPORT_NOT_ALLOWED", registry).getHash();

	public static final int CLONE_KEY_CREATE_NOT_ALLOWED = new CommandId(
			"CloneKeyCreateNotAllowed", vendorCode(86), "ERR_CLONE_KEY_CREATE_NOT_ALLOWED", registry).getHash();

	public static final int NO_RESTORE_PIN_AVAILABLE = new CommandId(
			"NoRestorePinAvailable", vendorCode(87), "ERR_NO_RESTORE_PIN_AVAILABLE", registry).getHash();

	public static final int UNKNOWN_TYPE_CURVE = new CommandId(
			"UnknownTypeCurve", vendorCode(88), "ERR_UNKNOWN_TYPE_CURVE", registry).getHash();

	public static final int COMMUNICATION_VERSION = new CommandId(
			"CommunicationVersion", vendorCode(89), "ERR_COMMUNICATION_VERSION", registry).getHash();

	public static final int DEVICE_MISMATCH = new CommandId("DeviceMismatch", vendorCode(90), "ERR_DEVICE_MISMATCH", registry).getHash();

	public static final int NO_LICENSE_PRESENT = new CommandId(
			"NoLicensePresent", vendorCode(91), "ERR_NO_LICENSE_PRESENT", registry).getHash();

	public static final int MODULE_NOT_LICENSED = new CommandId(
			"ModuleNotLicensed", vendorCode(92), "ERR_MODULE_NOT_LICENSED", registry).getHash();

	public static final int GPIO = new CommandId("Gpio", vendorCode(93), "ERR_GPIO", registry).getHash();

	public static final int USB_OVERCURRENT = new CommandId("UsbOvercurrent", vendorCode(94), "ERR_USB_OVERCURRENT", registry).getHash();

	public static final int FUNCTION_DISABLED = new CommandId(
			"FunctionDisabled", vendorCode(95), "ERR_FUNCTION_DISABLED", registry).getHash();

	public static final int NODE_NOT_FOUND = new CommandId("NodeNotFound", vendorCode(96), "ERR_NODE_NOT_FOUND", registry).getHash();

	public static final int CONFIG_MISMATCH = new CommandId("ConfigMismatch", vendorCode(97), "ERR_CONFIG_MISMATCH", registry).getHash();

	public static final int SAME_VALUE = new CommandId("SameValue", vendorCode(98), "ERR_SAME_VALUE", registry).getHash();

	public static final int LICENSE_MISMATCH = new CommandId("LicenseMismatch", vendorCode(99), "ERR_LICENSE_MISMATCH", registry).getHash();

	public static final int CONFIG_CHANGE_ON_HA_CLONE = new CommandId(
			"ConfigChangeOnHaClone", vendorCode(100), "ERR_CONFIG_CHANGE_ON_HA_CLONE", registry).getHash();

	public static final int MASTER_NOT_REACHABLE = new CommandId(
			"MasterNotReachable", vendorCode(101), "ERR_MASTER_NOT_REACHABLE", registry).getHash();

	public static final int HA_REQUEST_TIMEOUT = new CommandId("HaRequestTimeout", vendorCode(102), "ERR_HA_REQUEST_TIMEOUT", registry).getHash();

	public static final int HA_OBJECT_REJECTED = new CommandId(
			"HaObjectRejected", vendorCode(103), "ERR_HA_OBJECT_REJECTED", registry).getHash();

	public static final int DEVICE_PARAMS_ACTIVE = new CommandId(
			"DeviceParamsActive", vendorCode(104), "ERR_DEVICE_PARAMS_ACTIVE", registry).getHash();

	public static final int USER_INTERFACE_DISABLED = new CommandId(
			"UserInterfaceDisabled", vendorCode(105), "ERR_USER_INTERFACE_DISABLED", registry).getHash();

	public static final int CONFIG_CHANGE_ON_CLONE = new CommandId(
			"ConfigChangeOnClone", vendorCode(106), "ERR_CONFIG_CHANGE_ON_CLONE", registry).getHash();

	public static final int CONFIG_CHANGE_ON_HA = new CommandId(
			"ConfigChangeOnHa", vendorCode(107), "ERR_CONFIG_CHANGE_ON_HA", registry).getHash();

	public static final int FILE_NOT_FOUND = new CommandId("FileNotFound", vendorCode(108), "ERR_FILE_NOT_FOUND", registry).getHash();

	public static final int DECANUS_NOT_ALLOWED = new CommandId(
			"DecanusNotAllowed", vendorCode(109), "ERR_DECANUS_NOT_ALLOWED", registry).getHash();

	public static final int NO_FILE_SELECTED = new CommandId("NoFileSelected", vendorCode(110), "ERR_NO_FILE_SELECTED", registry).getHash();

	public static final int FILE_CREATION = new CommandId("FileCreation", vendorCode(111), "ERR_FILE_CREATION", registry).getHash();

	public static final int FILE_IO = new CommandId("FileIo", vendorCode(112), "ERR_FILE_IO", registry).getHash();

	public static final int INVALID_INTERFACE_PROTOCOL = new CommandId(
			"InvalidInterfaceProtocol", vendorCode(113), "ERR_INVALID_INTERFACE_PROTOCOL", registry).getHash();

	public static final int INVALID_DIAGNOSTICS = new CommandId(
			"InvalidDiagnostics", vendorCode(114), "ERR_INVALID_DIAGNOSTICS", registry).getHash();

	public static final int OPERATION_ABORTED = new CommandId(
			"OperationAborted", vendorCode(115), "ERR_OPERATION_ABORTED", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_PARAMETERS_INVALID = new CommandId(
			"ExtendedKeyAttributesParametersInvalid", vendorCode(116), "ERR_EKA_PARAMETERS_INVALID", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_GROUP_MISMATCH = new CommandId(
			"ExtendedKeyAttributesGroupMismatch", vendorCode(117), "ERR_EKA_GROUP_MISMATCH", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_TOKEN_NOT_FOUND = new CommandId(
			"ExtendedKeyAttributesTokenNotFound", vendorCode(118), "ERR_EKA_TOKEN_NOT_FOUND", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_DELAY_NOT_YET_ELAPSED = new CommandId(
			"ExtendedKeyAttributesDelayNotYetElapsed", vendorCode(119), "ERR_EKA_DELAY_NOT_YET_ELAPSED", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_TIME_LIMIT_EXCEEDED = new CommandId(
			"ExtendedKeyAttributesTimeLimitExceeded", vendorCode(120), "ERR_EKA_TIME_LIMIT_EXCEEDED", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_TIMESTAMP_MISSING = new CommandId(
			"ExtendedKeyAttributesTimestampMissing", vendorCode(121), "ERR_EKA_TIMESTAMP_MISSING", registry).getHash();

	public static final int EXTENDED_KEY_ATTRIBUTES_OBJECT_BLOCKED = new CommandId(
			"ExtendedKeyAttributesObjectBlocked", vendorCode(122), "ERR_EKA_OBJECT_BLOCKED", registry).getHash();

	public static final int CORRUPT_VALUE = new CommandId("CorruptValue", vendorCode(123), "ERR_CORRUPT_VALUE", registry).getHash();

	public static final int ERRORS_OCCOURED = new CommandId("ErrorsOccoured", vendorCode(124), "ERR_ERRORS_OCCOURED", registry).getHash();

	public static final int ALREADY_SETUP = new CommandId("AlreadySetup", vendorCode(125), "ERR_ALREADY_SETUP", registry).getHash();

	public static final int NOT_SETUP = new CommandId("NotSetup", vendorCode(126), "ERR_NOT_SETUP", registry).getHash();

	public static final int SIGNAL_NOT_PROCESSED = new CommandId(
			"SignalNotProcessed", vendorCode(127), "ERR_SIGNAL_NOT_PROCESSED", registry).getHash();

	public static final int EKA_APPROVER_LOCKED = new CommandId(
			"EkaApproverLocked", vendorCode(128), "ERR_EKA_APPROVER_LOCKED", registry).getHash();

	public static final int PASSWORD_INACTIVE = new CommandId("PasswordInactive", vendorCode(129), "ERR_PASSWORD_INACTIVE", registry).getHash();

	public static final int BONDING_FAILED = new CommandId("BondingFailed", vendorCode(130), "ERR_BONDING_FAILED", registry).getHash();

	public static final int WEBDAV_ERROR = new CommandId("WebdavError", vendorCode(131), "ERR_WEBDAV_ERROR", registry).getHash();

	public static final int UNKNOWN_TYPE_GROUP = new CommandId(
			"UnknownTypeGroup", vendorCode(132), "ERR_UNKNOWN_TYPE_GROUP", registry).getHash();

	public static final int UNKNOWN_TYPE_MODE = new CommandId(
			"UnknownTypeMode", vendorCode(133), "ERR_UNKNOWN_TYPE_MODE", registry).getHash();

	public static final int SYSTEM_TEMPERATURE = new CommandId(
			"SystemTemperature", vendorCode(134), "ERR_SYSTEM_TEMPERATURE", registry).getHash();

	public static final int BACKUP_KEY_MISMATCH = new CommandId(
			"BackupKeyMismatch", vendorCode(135), "ERR_BACKUP_KEY_MISMATCH", registry).getHash();

	public static final int INTERNAL_BACKUP = new CommandId("InternalBackup", vendorCode(136), "ERR_INTERNAL_BACKUP", registry).getHash();

	public static final int NO_CARD_READER = new CommandId("NoCardReader", vendorCode(137), "ERR_NO_CARD_READER", registry).getHash();

	public static final int SETUP_ID_MISMATCH = new CommandId(
			"SetupIdMismatch", vendorCode(138), "ERR_SETUP_ID_MISMATCH", registry).getHash();

	public static final int LICENSE_EXPIRED = new CommandId("LicenseExpired", vendorCode(139), "ERR_LICENSE_EXPIRED", registry).getHash();

	public static final int SAM_CA_MISSING = new CommandId("SamCaMissing", vendorCode(140), "ERR_SAM_CA_MISSING", registry).getHash();

	public static final int SAM_PUBLIC_KEY_USED = new CommandId(
			"SamPublicKeyUsed", vendorCode(141), "ERR_SAM_PUBLIC_KEY_USED", registry).getHash();

	public static final int SAM_CERTIFICATE_REJECTED = new CommandId(
			"SamCertificateRejected", vendorCode(142), "ERR_SAM_CERTIFICATE_REJECTED", registry).getHash();

	public static final int SAM_CA_EXPIRED = new CommandId("SamCaExpired", vendorCode(143), "ERR_SAM_CA_EXPIRED", registry).getHash();

	public static final int SAM_CA_NOT_YET_VALID = new CommandId(
			"SamCaNotYetValid", vendorCode(144), "ERR_SAM_CA_NOT_YET_VALID", registry).getHash();

	public static final int SAM_CERTIFICATE_EXPIRED = new CommandId(
			"SamCertificateExpired", vendorCode(145), "ERR_SAM_CERTIFICATE_EXPIRED", registry).getHash();

	public static final int SAM_CERTIFICATE_NOT_YET_VALID = new CommandId(
			"SamCertificateNotYetValid", vendorCode(146), "ERR_SAM_CERTIFICATE_NOT_YET_VALID", registry).getHash();

	public static final int SAM_APPROVED_KEY_REQUIRED = new CommandId(
			"SamApprovedKeyRequired", vendorCode(147), "ERR_SAM_APPROVED_KEY_REQUIRED", registry).getHash();

	public static final int SAM_CERTIFICATE_NAME_REQUIRED = new CommandId(
			"SamCertificateNameRequired", vendorCode(148), "ERR_SAM_CERTIFICATE_NAME_REQUIRED", registry).getHash();

	public static final int SAM_DUPLICATE_APPROVERS = new CommandId(
			"SamDuplicateApprovers", vendorCode(149), "ERR_SAM_DUPLICATE_APPROVERS", registry).getHash();

	/**
	 * Offset 150 is registered once, and the deprecated alias below reads this same value, so
	 * SAM_CA_MISMATCH and QUEUE_FULL1 compare equal.
	 */
	@Deprecated
	public static final int QUEUE_FULL1
			= new CommandId("QueueFull1", vendorCode(150), "SAM_CA_MISMATCH or ERR_QUEUE_FULL", registry).getHash();

	/**
	 * An alias rather than a new registration, so any name lookup for this value goes through the
	 * offset-150 entry.
	 */
	@Deprecated
	public static final int SAM_CA_MISMATCH = QUEUE_FULL1;

	/**
	 * Uses offset 151, so it is a different value from the deprecated QUEUE_FULL1 at offset 150,
	 * and a comparison against one will not match the other.
	 */
	public static final int QUEUE_FULL
			= new CommandId("QueueFull", vendorCode(151), "ERR_QUEUE_FULL", registry).getHash();

	/**
	 * Not final, because the static block below assigns it in one of two ways; it does not change
	 * once class initialization has finished.
	 */
	public static int WRONG_KEYSIZE2;

	public static int WRONG_KEYSIZE;

	public static int PKCS11_OBJECT_NOT_FOUND;

	static {
		// With the flag on, the three fields take the plain numbers 19, 112 and 130 and none is
		// registered, so this registry cannot name them and dumpStati cannot list them. With the
		// flag off, they are registered without the vendor bit.
		if (suppressStatusIdsAliasesForP11) {
			WRONG_KEYSIZE2 = 19;
			WRONG_KEYSIZE = 112;
			PKCS11_OBJECT_NOT_FOUND = 130;
		} else {
			// These ids lack bit 31 and are non-zero, so even when registered, dumpStati skips
			// them in both of its branches.
			WRONG_KEYSIZE2 = new CommandId("WrongKeysize2", 19, "CKR_ATTRIBUTE_VALUE_INVALID", registry).getHash();
			// Uses the constructor without a macro-name argument, unlike WRONG_KEYSIZE2 above.
			WRONG_KEYSIZE = new CommandId("WrongKeysize", 112, registry).getHash();
			PKCS11_OBJECT_NOT_FOUND = new CommandId("Pkcs11ObjectNotFound", 130, registry).getHash();// same as CKR_OBJECT_HANDLE_INVALID
		}
	}

	/**
	 * An alias of OBJECT_NOT_FOUND, so by value a missing certificate cannot be told apart from a
	 * missing object of any other kind.
	 */
	public static final int CERTIFICATE_NOT_FOUND = OBJECT_NOT_FOUND;

	/**
	 * Resolves a code to a readable name in stages. A registry hit goes straight to the final
	 * registry.getName call; otherwise the PKCS#11 table is consulted, then the errno range. If
	 * all of these miss, the result is whatever the registry returns for an unknown code.
	 */
	public static String getName(int c) {
		if (registry.getCommand(c) == null) {
			// Reached only for codes this registry does not know, so a value present in both
			// tables (19 when the flag is off) is named by the registry, not by the PKCS#11 table.
			String pkcs11Name = Pkcs11StatusIds.getName(c);
			if (pkcs11Name != null) {
				return "PKCS#11: " + pkcs11Name;
			} else if ((c & 0x80000000) != 0
					&& (c & 0x40000000) != 0
					&& (c & 0x20000000) == 0) {//prefix bits for errno
				// The three tests above require the top bits to be 1, 1, 0, which covers
				// 0xC0000000 through 0xDFFFFFFF. Masking with 0x3fffffff removes bits 31 and 30,
				// and bit 29 is already zero, so for 0xC0000002 the errno lookup receives 2. If
				// that lookup fails, control falls through to the registry name.
				int errnoPureCode = c & 0x3fffffff;
				String errno = ErrnoStatusIds.getName(errnoPureCode);
				if (errno != null) {
					// For the 0xC0000002 example this yields "errno: system#2 " followed by the
					// errno table's name for 2.
					return "errno: system#" + errnoPureCode + " " + errno;
				}
			}
		}
		// Reached both by registered codes and by codes that neither fallback could name.
		return registry.getName(c);
	}

	/**
	 * The inverse of getName, with -1 meaning not found; the registry is tried first, so a name
	 * found in more than one table resolves to the registry value.
	 */
	public static int getConstant(String s) {
		int c = registry.getConstant(s);
		if (c != -1)
			return c;
		// PKCS#11 values are returned unchanged, with no prefix bits added.
		c = Pkcs11StatusIds.getConstant(s);
		if (c != -1)
			return c;
		// Errno values are stored bare, so the vendor and errno bits are ORed on before returning;
		// a bare 2 becomes 0xC0000002, which getName maps back through its errno branch.
		c = ErrnoStatusIds.getConstant(s);
		if (c != -1) {
			// set the vendor and errno prefix bits
			c = c | 0xc0000000;
			return c;
		}
		// The shared sentinel for a miss in every table; main relies on it to stop resolving an
		// argument.
		return -1;
	}

	/**
	 * Defaults to format 2, which writes zero-padded hexadecimal offsets.
	 */
	public static void dumpStati(PrintStream out) {
		dumpStati(out, 2);
	}

	/**
	 * Writes one #define per registry entry, in the order getCommands yields them. The zero entry
	 * produces the no-error line plus the base and system-suffix macros. Entries with bit 31
	 * produce their macro name, the base macro and the offset. Any other non-zero entry is not
	 * printed, and the errno helper macro is appended after the loop.
	 */
	public static void dumpStati(PrintStream out, int version) {
		final String define = "#define ";

		final String solrefenErrorBase = "SOLREFEN_ERROR_BASE";

		final String systemErrorSuffix = "SYSTEM_ERROR_SUFFIX";

		// Column width for macro names: names shorter than 34 characters are padded to it, and
		// longer ones get a single space. ERR_OK has 6 characters, so it gets 28 blanks.
		final int spacing = 34;
		// Used only by format 1, to right-align decimal offsets in two columns; three-digit
		// offsets such as 150 get no padding.
		final int spacing2 = 2;
		// The loop variable holds a CommandId despite its name; its comment string is the macro
		// name that goes after #define.
		for (CommandId comment : registry.getCommands()) {

			final String serverSideName = String
					.valueOf(comment.getComment());

			// Math.max keeps at least one blank, so an overlong name never runs straight into its
			// value.
			char[] blanks = new char[Math.max(1, spacing - serverSideName.length())];
			Arrays.fill(blanks, ' ');

			int hash = comment.getHash();

			String hashstring = String.valueOf(hash);
			// Only the no-error entry has hash 0, so the base and suffix macros are written
			// exactly once, right after its line.
			if (hash == 0) {
				out.println(define + serverSideName + String.valueOf(blanks)
						+ hashstring + " //No error");
				{
					final String name = solrefenErrorBase;
					final char[] blanks2 = new char[Math.max(1, spacing
							- name.length())];
					Arrays.fill(blanks2, ' ');
					out
							.println(define
									+ name
									+ String.valueOf(blanks2)
									+ "((unsigned long) (1ul << 31))");
				}
				{
					final String name = systemErrorSuffix;
					final char[] blanks2 = new char[Math.max(1, spacing
							- name.length())];
					Arrays.fill(blanks2, ' ');
					out
							.println(define
									+ name
									+ String.valueOf(blanks2)
									+ "((unsigned long) (1ul << 30))");
				}
				// A blank line closes the block of base definitions.
				out.println();
			} else if ((hash & vendorBits) != 0) {

				// Only the offset is printed; the C side restores the vendor bit through
				// SOLREFEN_ERROR_BASE.
				hash = hash & ~vendorBits;

				// Format 1 writes the decimal offset. For offset 5, blanks2 has max(0, 2 - 1) = 1
				// space, which together with the space after the plus sign gives two spaces before
				// the 5 inside the parentheses.
				if (version == 1) {
					hashstring = String.valueOf(hash);

					char[] blanks2 = new char[Math.max(0, spacing2
							- hashstring.length())];
					Arrays.fill(blanks2, ' ');

					out.println(define + serverSideName + String.valueOf(blanks)
							+ "(" + solrefenErrorBase + " + "
							+ String.valueOf(blanks2) + hashstring + ")");
				} else if (version == 2) {

					// Format 2 writes the offset in upper-case hex, zero-padded to eight digits,
					// so offset 150 becomes 96 and then 0x00000096. Locale.US keeps the
					// upper-casing independent of the default locale.
					hashstring = Integer.toHexString(hash).toUpperCase(
							Locale.US);

					// After masking, the offset is at most 0x7FFFFFFF and has at most eight hex
					// digits; Math.max still guards against a negative array size.
					char[] blanks2 = new char[Math.max(0, 8 - hashstring.length())];
					Arrays.fill(blanks2, '0');

					out.println(define + serverSideName + String.valueOf(blanks)
							+ "(" + solrefenErrorBase + " + 0x"
							+ String.valueOf(blanks2) + hashstring + ")");

				} else {
					// Thrown inside the loop at the first vendor entry, so any lines already
					// printed, such as the no-error block if it came first, remain in the stream.
					throw new IllegalArgumentException(
							"don't know about dump version #" + version);
				}
			}
		}
		out.println();
		{
			// A function-like macro for system errors that adds the bit-31 base, the bit-30 suffix
			// and the errno. This matches the 0xC0000000 prefix that getConstant adds and getName
			// strips.
			final String name = "ERR_SYSTEM_ERROR(ERRNO)";
			final char[] blanks2 = new char[Math.max(1, spacing - name.length())];
			Arrays.fill(blanks2, ' ');
			out.println(define + name + String.valueOf(blanks2)
					+ "(SOLREFEN_ERROR_BASE + SYSTEM_ERROR_SUFFIX + ERRNO)");
		}
		out.println();
	}

	/**
	 * With no arguments, prints the format-2 definitions to standard output. With arguments,
	 * prints a line for each one: the argument, a colon, and when it resolves, its decimal value,
	 * hex value and name.
	 */
	public static void main(String[] args) {
		if (args == null || args.length == 0)
			dumpStati(System.out);
		else {
			for (String s : args) {
				System.out.print(s);
				System.out.print(":");
				// The loop ends when s is set to null, or goes round again once s is replaced by
				// the resolved number, so a name takes two passes: the failed parse, then the
				// printout of its number.
				while (s != null) {
					try {
						// Accepts decimal only: a hex string such as 0x80000005 fails to parse and
						// is looked up as a name, while a negative decimal such as -2147483643
						// parses and prints as 0x80000005.
						int c = Integer.parseInt(s);
						System.out.print(" ");
						System.out.print(c);
						System.out.print(" ");
						System.out.print("0x");
						System.out.print(Integer.toHexString(c));
						String n = getName(c);
						System.out.print(" ");
						System.out.print(n);
						s = null;
					} catch (NumberFormatException e) {
						int c = getConstant(s);
						// An unknown name leaves nothing printed after the colon.
						if (c == -1)
							s = null;
						else
							s = String.valueOf(c);
					}
				}
				// Ends the line for this argument even when nothing resolved.
				System.out.println();
			}
		}
	}

}
