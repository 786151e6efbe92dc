// Stand-in for Media3's SessionCommands (Media3 is not served here): a set of custom commands.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a set of custom commands; build copies the builder's set, so later adds leave a built set
 * unchanged.
 */
public final class SessionCommands {
    private final Set<SessionCommand> commands;

    private SessionCommands(Set<SessionCommand> commands) {
        this.commands = commands;
    }

    public boolean contains(SessionCommand command) {
        return commands.contains(command);
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.commands.addAll(commands);
        return builder;
    }

    public static final class Builder {
        private final Set<SessionCommand> commands = new HashSet<>();

        public Builder add(SessionCommand command) {
            commands.add(command);
            return this;
        }

        public SessionCommands build() {
            return new SessionCommands(new HashSet<>(commands));
        }
    }
}
