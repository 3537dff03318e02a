package com.solrefen.primus.jce.spi0;

import com.solrefen.primus.jce.PrimusProviderException;
import com.solrefen.primus.jce.logger.AnnotationsFormatter;
import com.solrefen.primus.jce.serialization.StatusSupplier;

/**
 * A non-OK status reported by the HSM. The message is the given text, or the status name when no
 * text is given, followed by "; " and the annotations when they give any text; for example
 * "ObjectNotFound; for key1". The annotations are formatted once, when the exception is built.
 */
public class SpiException extends PrimusProviderException implements StatusSupplier {
    private static final long serialVersionUID = -3364529587930862497L;

    private final int status;

    public SpiException(int status) {
        this(status, (Object[]) null);
    }

    public SpiException(String message, int status) {
        this(message, status, (Object[]) null);
    }

    public SpiException(String message, Throwable cause, int status) {
        this(message, cause, status, (Object[]) null);
    }

    public SpiException(Throwable cause, int status) {
        this(cause, status, (Object[]) null);
    }

    public SpiException(int status, Object... annotations) {
        super(text(null, status, annotations));
        this.status = status;
    }

    public SpiException(String message, int status, Object... annotations) {
        super(text(message, status, annotations));
        this.status = status;
    }

    public SpiException(String message, Throwable cause, int status, Object... annotations) {
        super(text(message, status, annotations), cause);
        this.status = status;
    }

    public SpiException(Throwable cause, int status, Object... annotations) {
        super(text(null, status, annotations), cause);
        this.status = status;
    }

    private static String text(String message, int status, Object[] annotations) {
        String text = message != null ? message : StatusIds.getName(status);
        // null annotations, and annotations that format to nothing, add nothing
        String annotationsText = AnnotationsFormatter.format(annotations);
        if (annotationsText.length() > 0)
            text += "; " + annotationsText;
        return text;
    }

    @Override
    public int getStatus() {
        return status;
    }

}
