/*
 * Defines a table of 131 errno-style status codes, each built as a CommandId from a symbolic name,
 * a number and a text description, against one shared registry. Each public int field keeps what
 * getHash returns for its entry. getName and getConstant answer lookups against the same registry
 * in both directions: from that int back to readable text, and from a name string to an int.
 * Calling either static method first triggers class initialization, so every entry is built before
 * any lookup runs.
 */
package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.serialization.CommandId;
import com.solrefen.primus.jce.serialization.CommandIdRegistry;

public class ErrnoStatusIds {
    /**
     * Static initializers run in textual order, so this field must stay above the constants; moved
     * below them, each CommandId constructor would receive null instead of the registry.
     */
    private static final CommandIdRegistry registry = new CommandIdRegistry();

    /**
     * The field holds the result of getHash, not the numeric argument 1. Because it comes from a
     * method call, it is not a compile-time constant: it cannot be used as a switch case label,
     * and it is not inlined into other classes. Its value is fixed once, during class
     * initialization.
     */
    public static final int EPERM =
            new CommandId("EPERM", 1, "Operation not permitted", registry).getHash();
    public static final int ENOENT =
            new CommandId("ENOENT", 2, "No such file or directory", registry).getHash();
    public static final int ESRCH =
            new CommandId("ESRCH", 3, "No such process", registry).getHash();
    public static final int EINTR =
            new CommandId("EINTR", 4, "Interrupted system call", registry).getHash();
    public static final int EIO =
            new CommandId("EIO", 5, "I/O error", registry).getHash();
    public static final int ENXIO =
            new CommandId("ENXIO", 6, "No such device or address", registry).getHash();
    /**
     * The first argument, not the Java field name, is the string that getConstant(String) receives
     * for lookups. Every entry here passes exactly its own field name, so a renamed field must
     * keep the two in step by hand.
     */
    public static final int E2BIG =
            new CommandId("E2BIG", 7, "Argument list too long", registry).getHash();
    public static final int ENOEXEC =
            new CommandId("ENOEXEC", 8, "Exec format error", registry).getHash();
    public static final int EBADF =
            new CommandId("EBADF", 9, "Bad file number", registry).getHash();
    public static final int ECHILD =
            new CommandId("ECHILD", 10, "No child processes", registry).getHash();
    public static final int EAGAIN =
            new CommandId("EAGAIN", 11, "Try again", registry).getHash();
    public static final int ENOMEM =
            new CommandId("ENOMEM", 12, "Out of memory", registry).getHash();
    public static final int EACCES =
            new CommandId("EACCES", 13, "Permission denied", registry).getHash();
    public static final int EFAULT =
            new CommandId("EFAULT", 14, "Bad address", registry).getHash();
    public static final int ENOTBLK =
            new CommandId("ENOTBLK", 15, "Block device required", registry).getHash();
    /**
     * The numbers from 1 to 40 run without a gap; each entry's number is one more than the one
     * above it.
     */
    public static final int EBUSY =
            new CommandId("EBUSY", 16, "Device or resource busy", registry).getHash();
    public static final int EEXIST =
            new CommandId("EEXIST", 17, "File exists", registry).getHash();
    public static final int EXDEV =
            new CommandId("EXDEV", 18, "Cross-device link", registry).getHash();
    public static final int ENODEV =
            new CommandId("ENODEV", 19, "No such device", registry).getHash();
    public static final int ENOTDIR =
            new CommandId("ENOTDIR", 20, "Not a directory", registry).getHash();
    public static final int EISDIR =
            new CommandId("EISDIR", 21, "Is a directory", registry).getHash();
    public static final int EINVAL =
            new CommandId("EINVAL", 22, "Invalid argument", registry).getHash();
    public static final int ENFILE =
            new CommandId("ENFILE", 23, "File table overflow", registry).getHash();
    public static final int EMFILE =
            new CommandId("EMFILE", 24, "Too many open files", registry).getHash();
    public static final int ENOTTY =
            new CommandId("ENOTTY", 25, "Not a typewriter", registry).getHash();
    public static final int ETXTBSY =
            new CommandId("ETXTBSY", 26, "Text file busy", registry).getHash();
    public static final int EFBIG =
            new CommandId("EFBIG", 27, "File too large", registry).getHash();
    public static final int ENOSPC =
            new CommandId("ENOSPC", 28, "No space left on device", registry).getHash();
    public static final int ESPIPE =
            new CommandId("ESPIPE", 29, "Illegal seek", registry).getHash();
    public static final int EROFS =
            new CommandId("EROFS", 30, "Read-only file system", registry).getHash();
    public static final int EMLINK =
            new CommandId("EMLINK", 31, "Too many links", registry).getHash();
    public static final int EPIPE =
            new CommandId("EPIPE", 32, "Broken pipe", registry).getHash();
    public static final int EDOM =
            new CommandId("EDOM", 33, "Math argument out of domain of func", registry).getHash();
    public static final int ERANGE =
            new CommandId("ERANGE", 34, "Math result not representable", registry).getHash();
    public static final int EDEADLK =
            new CommandId("EDEADLK", 35, "Resource deadlock would occur", registry).getHash();
    public static final int ENAMETOOLONG =
            new CommandId("ENAMETOOLONG", 36, "File name too long", registry).getHash();
    public static final int ENOLCK =
            new CommandId("ENOLCK", 37, "No record locks available", registry).getHash();
    /**
     * The name string, number and description are all given separately, so changing the
     * description here changes only what getName appends after the name.
     */
    public static final int ENOSYS =
            new CommandId("ENOSYS", 38, "Invalid system call number", registry).getHash();
    public static final int ENOTEMPTY =
            new CommandId("ENOTEMPTY", 39, "Directory not empty", registry).getHash();
    public static final int ELOOP =
            new CommandId("ELOOP", 40, "Too many symbolic links encountered", registry).getHash();
    /**
     * No entry uses number 41; the sequence resumes at 42.
     */
    public static final int ENOMSG =
            new CommandId("ENOMSG", 42, "No message of desired type", registry).getHash();
    public static final int EIDRM =
            new CommandId("EIDRM", 43, "Identifier removed", registry).getHash();
    public static final int ECHRNG =
            new CommandId("ECHRNG", 44, "Channel number out of range", registry).getHash();
    public static final int EL2NSYNC =
            new CommandId("EL2NSYNC", 45, "Level 2 not synchronized", registry).getHash();
    public static final int EL3HLT =
            new CommandId("EL3HLT", 46, "Level 3 halted", registry).getHash();
    public static final int EL3RST =
            new CommandId("EL3RST", 47, "Level 3 reset", registry).getHash();
    public static final int ELNRNG =
            new CommandId("ELNRNG", 48, "Link number out of range", registry).getHash();
    public static final int EUNATCH =
            new CommandId("EUNATCH", 49, "Protocol driver not attached", registry).getHash();
    public static final int ENOCSI =
            new CommandId("ENOCSI", 50, "No CSI structure available", registry).getHash();
    public static final int EL2HLT =
            new CommandId("EL2HLT", 51, "Level 2 halted", registry).getHash();
    public static final int EBADE =
            new CommandId("EBADE", 52, "Invalid exchange", registry).getHash();
    public static final int EBADR =
            new CommandId("EBADR", 53, "Invalid request descriptor", registry).getHash();
    public static final int EXFULL =
            new CommandId("EXFULL", 54, "Exchange full", registry).getHash();
    public static final int ENOANO =
            new CommandId("ENOANO", 55, "No anode", registry).getHash();
    public static final int EBADRQC =
            new CommandId("EBADRQC", 56, "Invalid request code", registry).getHash();
    public static final int EBADSLT =
            new CommandId("EBADSLT", 57, "Invalid slot", registry).getHash();
    /**
     * No entry uses number 58; the entries from 59 to 133 then follow one after another.
     */
    public static final int EBFONT =
            new CommandId("EBFONT", 59, "Bad font file format", registry).getHash();
    public static final int ENOSTR =
            new CommandId("ENOSTR", 60, "Device not a stream", registry).getHash();
    public static final int ENODATA =
            new CommandId("ENODATA", 61, "No data available", registry).getHash();
    public static final int ETIME =
            new CommandId("ETIME", 62, "Timer expired", registry).getHash();
    public static final int ENOSR =
            new CommandId("ENOSR", 63, "Out of streams resources", registry).getHash();
    public static final int ENONET =
            new CommandId("ENONET", 64, "Machine is not on the network", registry).getHash();
    public static final int ENOPKG =
            new CommandId("ENOPKG", 65, "Package not installed", registry).getHash();
    public static final int EREMOTE =
            new CommandId("EREMOTE", 66, "Object is remote", registry).getHash();
    public static final int ENOLINK =
            new CommandId("ENOLINK", 67, "Link has been severed", registry).getHash();
    public static final int EADV =
            new CommandId("EADV", 68, "Advertise error", registry).getHash();
    public static final int ESRMNT =
            new CommandId("ESRMNT", 69, "Srmount error", registry).getHash();
    public static final int ECOMM =
            new CommandId("ECOMM", 70, "Communication error on send", registry).getHash();
    public static final int EPROTO =
            new CommandId("EPROTO", 71, "Protocol error", registry).getHash();
    public static final int EMULTIHOP =
            new CommandId("EMULTIHOP", 72, "Multihop attempted", registry).getHash();
    public static final int EDOTDOT =
            new CommandId("EDOTDOT", 73, "RFS specific error", registry).getHash();
    public static final int EBADMSG =
            new CommandId("EBADMSG", 74, "Not a data message", registry).getHash();
    public static final int EOVERFLOW =
            new CommandId("EOVERFLOW", 75, "Value too large for defined data type", registry).getHash();
    public static final int ENOTUNIQ =
            new CommandId("ENOTUNIQ", 76, "Name not unique on network", registry).getHash();
    public static final int EBADFD =
            new CommandId("EBADFD", 77, "File descriptor in bad state", registry).getHash();
    public static final int EREMCHG =
            new CommandId("EREMCHG", 78, "Remote address changed", registry).getHash();
    public static final int ELIBACC =
            new CommandId("ELIBACC", 79, "Can not access a needed shared library", registry).getHash();
    public static final int ELIBBAD =
            new CommandId("ELIBBAD", 80, "Accessing a corrupted shared library", registry).getHash();
    /**
     * The description is passed through as written, leading dot included, and appears verbatim
     * inside the parentheses built by getName.
     */
    public static final int ELIBSCN =
            new CommandId("ELIBSCN", 81, ".lib section in a.out corrupted", registry).getHash();
    public static final int ELIBMAX =
            new CommandId("ELIBMAX", 82, "Attempting to link in too many shared libraries", registry).getHash();
    public static final int ELIBEXEC =
            new CommandId("ELIBEXEC", 83, "Cannot exec a shared library directly", registry).getHash();
    public static final int EILSEQ =
            new CommandId("EILSEQ", 84, "Illegal byte sequence", registry).getHash();
    public static final int ERESTART =
            new CommandId("ERESTART", 85, "Interrupted system call should be restarted", registry).getHash();
    public static final int ESTRPIPE =
            new CommandId("ESTRPIPE", 86, "Streams pipe error", registry).getHash();
    public static final int EUSERS =
            new CommandId("EUSERS", 87, "Too many users", registry).getHash();
    public static final int ENOTSOCK =
            new CommandId("ENOTSOCK", 88, "Socket operation on non-socket", registry).getHash();
    public static final int EDESTADDRREQ =
            new CommandId("EDESTADDRREQ", 89, "Destination address required", registry).getHash();
    public static final int EMSGSIZE =
            new CommandId("EMSGSIZE", 90, "Message too long", registry).getHash();
    public static final int EPROTOTYPE =
            new CommandId("EPROTOTYPE", 91, "Protocol wrong type for socket", registry).getHash();
    public static final int ENOPROTOOPT =
            new CommandId("ENOPROTOOPT", 92, "Protocol not available", registry).getHash();
    public static final int EPROTONOSUPPORT =
            new CommandId("EPROTONOSUPPORT", 93, "Protocol not supported", registry).getHash();
    public static final int ESOCKTNOSUPPORT =
            new CommandId("ESOCKTNOSUPPORT", 94, "Socket type not supported", registry).getHash();
    public static final int EOPNOTSUPP =
            new CommandId("EOPNOTSUPP", 95, "Operation not supported on transport endpoint", registry).getHash();
    public static final int EPFNOSUPPORT =
            new CommandId("EPFNOSUPPORT", 96, "Protocol family not supported", registry).getHash();
    public static final int EAFNOSUPPORT =
            new CommandId("EAFNOSUPPORT", 97, "Address family not supported by protocol", registry).getHash();
    public static final int EADDRINUSE =
            new CommandId("EADDRINUSE", 98, "Address already in use", registry).getHash();
    public static final int EADDRNOTAVAIL =
            new CommandId("EADDRNOTAVAIL", 99, "Cannot assign requested address", registry).getHash();
    public static final int ENETDOWN =
            new CommandId("ENETDOWN", 100, "Network is down", registry).getHash();
    public static final int ENETUNREACH =
            new CommandId("ENETUNREACH", 101, "Network is unreachable", registry).getHash();
    public static final int ENETRESET =
            new CommandId("ENETRESET", 102, "Network dropped connection because of reset", registry).getHash();
    public static final int ECONNABORTED =
            new CommandId("ECONNABORTED", 103, "Software caused connection abort", registry).getHash();
    public static final int ECONNRESET =
            new CommandId("ECONNRESET", 104, "Connection reset by peer", registry).getHash();
    public static final int ENOBUFS =
            new CommandId("ENOBUFS", 105, "No buffer space available", registry).getHash();
    public static final int EISCONN =
            new CommandId("EISCONN", 106, "Transport endpoint is already connected", registry).getHash();
    public static final int ENOTCONN =
            new CommandId("ENOTCONN", 107, "Transport endpoint is not connected", registry).getHash();
    public static final int ESHUTDOWN =
            new CommandId("ESHUTDOWN", 108, "Cannot send after transport endpoint shutdown", registry).getHash();
    public static final int ETOOMANYREFS =
            new CommandId("ETOOMANYREFS", 109, "Too many references: cannot splice", registry).getHash();
    public static final int ETIMEDOUT =
            new CommandId("ETIMEDOUT", 110, "Connection timed out", registry).getHash();
    public static final int ECONNREFUSED =
            new CommandId("ECONNREFUSED", 111, "Connection refused", registry).getHash();
    public static final int EHOSTDOWN =
            new CommandId("EHOSTDOWN", 112, "Host is down", registry).getHash();
    public static final int EHOSTUNREACH =
            new CommandId("EHOSTUNREACH", 113, "No route to host", registry).getHash();
    public static final int EALREADY =
            new CommandId("EALREADY", 114, "Operation already in progress", registry).getHash();
    public static final int EINPROGRESS =
            new CommandId("EINPROGRESS", 115, "Operation now in progress", registry).getHash();
    public static final int ESTALE =
            new CommandId("ESTALE", 116, "Stale file handle", registry).getHash();
    public static final int EUCLEAN =
            new CommandId("EUCLEAN", 117, "Structure needs cleaning", registry).getHash();
    public static final int ENOTNAM =
            new CommandId("ENOTNAM", 118, "Not a XENIX named type file", registry).getHash();
    public static final int ENAVAIL =
            new CommandId("ENAVAIL", 119, "No XENIX semaphores available", registry).getHash();
    public static final int EISNAM =
            new CommandId("EISNAM", 120, "Is a named type file", registry).getHash();
    public static final int EREMOTEIO =
            new CommandId("EREMOTEIO", 121, "Remote I/O error", registry).getHash();
    public static final int EDQUOT =
            new CommandId("EDQUOT", 122, "Quota exceeded", registry).getHash();
    public static final int ENOMEDIUM =
            new CommandId("ENOMEDIUM", 123, "No medium found", registry).getHash();
    public static final int EMEDIUMTYPE =
            new CommandId("EMEDIUMTYPE", 124, "Wrong medium type", registry).getHash();
    public static final int ECANCELED =
            new CommandId("ECANCELED", 125, "Operation Canceled", registry).getHash();
    public static final int ENOKEY =
            new CommandId("ENOKEY", 126, "Required key not available", registry).getHash();
    public static final int EKEYEXPIRED =
            new CommandId("EKEYEXPIRED", 127, "Key has expired", registry).getHash();
    public static final int EKEYREVOKED =
            new CommandId("EKEYREVOKED", 128, "Key has been revoked", registry).getHash();
    public static final int EKEYREJECTED =
            new CommandId("EKEYREJECTED", 129, "Key was rejected by service", registry).getHash();
    public static final int EOWNERDEAD =
            new CommandId("EOWNERDEAD", 130, "Owner died", registry).getHash();
    public static final int ENOTRECOVERABLE =
            new CommandId("ENOTRECOVERABLE", 131, "State not recoverable", registry).getHash();
    public static final int ERFKILL =
            new CommandId("ERFKILL", 132, "Operation not possible due to RF-kill", registry).getHash();
    /**
     * This is the last and highest-numbered entry. A new entry added below it is built during the
     * same class initialization and uses the same registry.
     */
    public static final int EHWPOISON =
            new CommandId("EHWPOISON", 133, "Memory page has hardware error", registry).getHash();

    /**
     * Maps an int back to text. An int unknown to the registry yields null, and an entry without a
     * description yields just its name. For example, if the registry holds the name "EPERM" with
     * the description "Operation not permitted", the result is "EPERM (Operation not permitted)".
     */
    public static String getName(int hash) {
        // Looking up the CommandId first lets an unknown int end the method before any name lookup
        // is made.
        CommandId c = registry.getCommand(hash);
        if (c == null) {
            return null;
        }
        // The name comes from the registry lookup rather than from the CommandId object; the
        // description in the next step comes from the CommandId.
        String name = registry.getName(hash);
        String comment = c.getComment();
        if (comment == null) {
            return name;
        } else {
            // Only the description is wrapped in parentheses, with one space before them.
            return name + " (" + comment + ")";
        }
    }

    /**
     * Delegates straight to the registry. Because the return type is the primitive int, an unknown
     * name cannot produce null; what comes back in that case is whatever the registry's
     * getConstant gives.
     */
    public static int getConstant(String name) {
        return registry.getConstant(name);
    }

}
