// Stand-in for firebase-encoders' @Protobuf field annotation as the vendored proto classes name it
// (encoding.Tag): the protobuf field number of a getter.
package encoding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tag {
    int tag();
}
