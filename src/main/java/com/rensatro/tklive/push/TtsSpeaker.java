package com.rensatro.tklive.push;

/** Whether spoken announcements are allowed; the live pusher turns them off while it is open. */
public final class TtsSpeaker {

    private static final TtsSpeaker INSTANCE = new TtsSpeaker();
    private boolean enabled = true;

    public static TtsSpeaker getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
