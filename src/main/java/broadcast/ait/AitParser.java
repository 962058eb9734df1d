package broadcast.ait;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the Application Information Table.
 */
public final class AitParser extends SimpleMetadataDecoder {

    /**
     * Positions from getBytePosition are byte offsets, and setPosition is passed them times 8. Returns
     * null when no application has both a URL base and a location.
     */
    public static Metadata parseAitTable(ParsableBitArray aitTableReader) {
        aitTableReader.skipBits(12); // bits preceding section_length
        int sectionLength = aitTableReader.readBits(12);
        // The last 4 bytes of the section are CRC_32, so entries stop before them. For example,
        // section_length 100 read at byte 3 gives 99.
        int endOfEntries = aitTableReader.getBytePosition() + sectionLength - 4; // minus the trailing 4 bytes

        aitTableReader.skipBits(44); // test_application_flag,application_type,AIT reserved
        aitTableReader.skipBytes(aitTableReader.readBits(12)); // common_descriptor_length
        aitTableReader.skipBits(16); // application_loop_length

        List<Metadata.Entry> entries = new ArrayList<>();
        // Each pass reads one application and its own descriptor loop.
        while (aitTableReader.getBytePosition() < endOfEntries) {
            String basicUrl = null;
            String location = null;

            aitTableReader.skipBits(48); // organization_id, application_id
            int controlCode = aitTableReader.readBits(8);
            aitTableReader.skipBits(4); // application descriptor reserved
            int descriptorsLoopLength = aitTableReader.readBits(12);
            // The loop length counts from just after its 12-bit length field.
            int endOfDescriptors = aitTableReader.getBytePosition() + descriptorsLoopLength;

            while (aitTableReader.getBytePosition() < endOfDescriptors) {
                // read descriptor_id, descriptor_length
                int descriptorId = aitTableReader.readBits(8);
                int descriptorLength = aitTableReader.readBits(8);
                // After each descriptor the reader jumps here, so unread fields or unknown ids
                // cannot shift the next descriptor.
                int endOfDescriptor = aitTableReader.getBytePosition() + descriptorLength;
                if (descriptorId == 0x02) { // transport protocol descriptor
                    int protocolId = aitTableReader.readBits(16); // protocol_id
                    aitTableReader.skipBits(8); // transport_protocol_label
                    if (protocolId == 0x0003) { // HTTP URL
                        // A descriptor may carry several URL_base values; only the last one read
                        // is kept.
                        while (aitTableReader.getBytePosition() < endOfDescriptor) {
                            // read URL_base
                            basicUrl = aitTableReader.readBytesAsString(aitTableReader.readBits(8), StandardCharsets.US_ASCII);
                            int urlExtensionCount = aitTableReader.readBits(8);
                            for (int j = 0; j < urlExtensionCount; j++) {
                                // skip multiple url_extension_byte values
                                aitTableReader.skipBytes(aitTableReader.readBits(8));
                            }
                        }
                    }
                } else if (descriptorId == 0x15) { // application location descriptor
                    // read application_location
                    location = aitTableReader.readBytesAsString(descriptorLength, StandardCharsets.US_ASCII);
                }
                // skip other fields and descriptors
                aitTableReader.setPosition(endOfDescriptor * 8);
            }

            // skip to the end of this application's descriptors in case we didn't read all expected fields properly
            aitTableReader.setPosition(endOfDescriptors * 8);
            // Applications missing either part are dropped. The location is appended to the base
            // with no separator.
            if (basicUrl != null && location != null) {
                entries.add(new AitEntry(controlCode, basicUrl + location));
            }
        }
        // Returns null rather than an empty Metadata.
        return (entries.isEmpty()) ? null : new Metadata(entries);
    }

    @Override
    public Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer data) {
        // Only table_id 0x74 is parsed. get() also advances the buffer past that byte.
        if (data.get() == (byte) 0x74) {
            // data.array() throws for buffers without an accessible backing array.
            ParsableBitArray aitTableReader = new ParsableBitArray(data.array(), data.limit());
            return parseAitTable(aitTableReader);
        }
        return null;
    }

}
