package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Stateless encoder shared through INSTANCE; each descriptor pairs a field name with a fixed proto
 * tag.
 */
final class DetectorEventEncoder implements ObjectEncoder {
    static final DetectorEventEncoder INSTANCE = new DetectorEventEncoder();
    private static final FieldDescriptor detectorOptionsDescriptor;
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor inferenceEventDescriptor;

    static {
    // Tags 1, 2 and 3 identify these fields in proto output; renumbering or reusing a tag changes
    // how readers decode them.
    String str = "inferenceCommonLogEvent";
        AtProtobuf tagBuilder = new AtProtobuf();
        tagBuilder.tag(1);
        inferenceEventDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
        String str2 = "imageInfo";
        AtProtobuf tagBuilder2 = new AtProtobuf();
        tagBuilder2.tag(2);
        imageInfoDescriptor = FieldDescriptor.builder(str2).withProperty(tagBuilder2.build()).build();
        String str3 = "detectorOptions";
        AtProtobuf tagBuilder3 = new AtProtobuf();
        tagBuilder3.tag(3);
        detectorOptionsDescriptor = FieldDescriptor.builder(str3).withProperty(tagBuilder3.build()).build();
    }

    private DetectorEventEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // The value is checked for null before the context cast is reached.
        Preconditions.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
