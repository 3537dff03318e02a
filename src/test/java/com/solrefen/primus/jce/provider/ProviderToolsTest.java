package com.solrefen.primus.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrefen.primus.jce.MainOutput;
import com.solrefen.primus.jce.series.SeriesSpecific;

import org.junit.jupiter.api.Test;

class ProviderToolsTest {

    @Test
    void featureBitsAreDumpedAsDefines() throws Exception {
        final String out = MainOutput.of(Feature::main);
        assertTrue(out.startsWith("#define SP800_108_CTR_KDF (1 << 0) // 1\n#define NOISE (1 << 1) // 2\n"), out);
        assertTrue(out.endsWith("#define LARGE_BLOCKS (1 << 6) // 64\n"), out);
    }

    @Test
    void servicesGeneratorWritesOneClassPerAlgorithm() throws Exception {
        SeriesSpecific.getIsS(); // the platform is fixed before main forces X
        final String script;
        try {
            script = MainOutput.of(PrimusJceServices::main);
        } finally {
            PrimusJceConfiguration.setStringProperty("configuredPlatform", null);
        }
        final String[] heredocs = script.split("/bin/cat <<EOF >", -1);
        assertEquals(247, heredocs.length);
        assertTrue(heredocs[1].startsWith("PrimusSignatureSpi_SHA224withRSA__PSS.java\n// generated code\npackage com.solrefen.primus.jce.spib;\n"
                + "public class PrimusSignatureSpi_SHA224withRSA__PSS extends com.solrefen.primus.jce.spi.PrimusSignatureSpi {\n"), heredocs[1]);
        assertTrue(script.contains("public class PrimusCipherSpi_AES_GCM extends com.solrefen.primus.jce.spi.PrimusCipherSpi {\n"));
    }
}
