/*
 * Singleton Firebase ObjectEncoder declaring three protobuf fields for an options event:
 * inferenceCommonLogEvent at tag 1, options at tag 2 and imageInfo at tag 3. The descriptors are
 * static and created once when the class loads. Note that options and imageInfo take different
 * tags here than in the error event encoder.
 */
package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

final class OptionsEventEncoder implements ObjectEncoder {
    static final OptionsEventEncoder INSTANCE = new OptionsEventEncoder();
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor inferenceEventDescriptor;
    private static final FieldDescriptor optionsDescriptor;

    static {
        inferenceEventDescriptor = FieldDescriptor.builder("inferenceCommonLogEvent").withProperty(new AtProtobuf().tag(1).build()).build();
        optionsDescriptor = FieldDescriptor.builder("options").withProperty(new AtProtobuf().tag(2).build()).build();
        imageInfoDescriptor = FieldDescriptor.builder("imageInfo").withProperty(new AtProtobuf().tag(3).build()).build();
    }

    /**
     * Private constructor; use INSTANCE.
     */
    private OptionsEventEncoder() {
    }

    @Override
    public final void encode(Object value, Object context) {
        // Null input is rejected up front.
        Preconditions.checkNotNull(value);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) context;
        throw null;
    }
}
