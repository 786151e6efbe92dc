// Stand-in for Media3's SessionCommand (Media3 is not served here): a custom action by name.
package androidx.media3.session;

import android.os.Bundle;

/**
 * Only custom commands exist here; Media3 also has predefined commands by code, and it rejects a
 * null action.
 */
public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String customAction, Bundle customExtras) {
        this.customAction = customAction;
        this.customExtras = customExtras;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionCommand && ((SessionCommand) other).customAction.equals(customAction);
    }

    @Override
    public int hashCode() {
        return customAction.hashCode();
    }
}
