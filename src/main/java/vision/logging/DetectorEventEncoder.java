package vision.logging;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import support.Checks;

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
        ProtoTagBuilder tagBuilder = new ProtoTagBuilder();
        tagBuilder.setTag(1);
        inferenceEventDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
        String str2 = "imageInfo";
        ProtoTagBuilder tagBuilder2 = new ProtoTagBuilder();
        tagBuilder2.setTag(2);
        imageInfoDescriptor = FieldDescriptor.builder(str2).withProperty(tagBuilder2.build()).build();
        String str3 = "detectorOptions";
        ProtoTagBuilder tagBuilder3 = new ProtoTagBuilder();
        tagBuilder3.setTag(3);
        detectorOptionsDescriptor = FieldDescriptor.builder(str3).withProperty(tagBuilder3.build()).build();
    }

    private DetectorEventEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // The value is checked for null before the context cast is reached.
        Checks.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
