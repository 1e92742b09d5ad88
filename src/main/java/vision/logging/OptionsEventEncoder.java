package vision.logging;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;

/**
 * Stateless encoder shared through INSTANCE; the three descriptors map event fields to proto tags.
 */
final class OptionsEventEncoder implements ObjectEncoder {
    static final OptionsEventEncoder INSTANCE = new OptionsEventEncoder();
    private static final FieldDescriptor imageInfoDescriptor;
    private static final FieldDescriptor inferenceEventDescriptor;
    private static final FieldDescriptor optionsDescriptor;

    static {
    // Here options takes tag 2 and imageInfo tag 3, the reverse of DetectorEventEncoder's order;
    // each tag must stay fixed.
    String str = "inferenceCommonLogEvent";
        AtProtobuf tagBuilder = new AtProtobuf();
        tagBuilder.tag(1);
        inferenceEventDescriptor = FieldDescriptor.builder(str).withProperty(tagBuilder.build()).build();
        String str2 = "options";
        AtProtobuf tagBuilder2 = new AtProtobuf();
        tagBuilder2.tag(2);
        optionsDescriptor = FieldDescriptor.builder(str2).withProperty(tagBuilder2.build()).build();
        String str3 = "imageInfo";
        AtProtobuf tagBuilder3 = new AtProtobuf();
        tagBuilder3.tag(3);
        imageInfoDescriptor = FieldDescriptor.builder(str3).withProperty(tagBuilder3.build()).build();
    }

    private OptionsEventEncoder() {
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // A null value is rejected before the context cast is reached.
        Preconditions.checkNotNull(obj);
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
}
