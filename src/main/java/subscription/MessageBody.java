/*
 * Wraps one Content value as a message body; toString renders it as body=[content].
 */
package subscription;

import app.content.Content;

public class MessageBody {

    private Content body;

    public MessageBody(Content body) {
        this.body = body;
    }

    public Content getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "body=[" + body + "]";
    }
}
