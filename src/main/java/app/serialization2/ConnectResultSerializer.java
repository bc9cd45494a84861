/*
 * Writes an OperationResult as its state's int code followed by its message, and on read maps the
 * code back to a state through ResultState.fromCode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import session.request.OperationResult;

public class ConnectResultSerializer extends Serializer<OperationResult> {
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull OperationResult object) {
        output.writeInt(object.getState().getCode());
        output.writeString(object.getMessage());
    }

    @NotNull
    @Override
    public OperationResult read(
            @NotNull Kryo kryo,
            @NotNull Input input,
            @NotNull Class<OperationResult> type) {

        OperationResult.ResultState state = OperationResult.ResultState.fromCode(input.readInt());
        // The message is read even when it goes unused, so the input stays aligned for whatever
        // follows.
        String message = input.readString();

        // A SUCCESS state returns the shared OperationResult.SUCCESS constant and discards the
        // decoded message; any other state gets a new instance carrying it.
        if (state == OperationResult.ResultState.SUCCESS) {
            return OperationResult.SUCCESS;
        }
        else {
            return new OperationResult(state, message);
        }
    }
}
