// Stand-in for Media3's CommandButton (Media3 is not served here): a button that the system's
// media controls show, with the custom command that it sends.
package androidx.media3.session;

public final class CommandButton {
    public static final int ICON_SKIP_FORWARD_30 = 0xe057;
    public static final int ICON_SKIP_BACK_15 = 0xfe059;
    public static final int SLOT_BACK = 2;
    public static final int SLOT_FORWARD = 3;

    public final int icon;
    public final CharSequence displayName;
    public final SessionCommand sessionCommand;
    public final int[] slots;

    private CommandButton(Builder builder) {
        icon = builder.icon;
        displayName = builder.displayName;
        sessionCommand = builder.sessionCommand;
        slots = builder.slots;
    }

    public static final class Builder {
        private final int icon;
        private CharSequence displayName = "";
        private SessionCommand sessionCommand;
        private int[] slots = new int[0];

        public Builder(int icon) {
            this.icon = icon;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        public Builder setSlots(int... slots) {
            this.slots = slots.clone();
            return this;
        }

        /**
         * Builds even when no session command is set, unlike Media3's builder, which throws unless
         * exactly one of a session command or a player command is set.
         */
        public CommandButton build() {
            return new CommandButton(this);
        }
    }
}
