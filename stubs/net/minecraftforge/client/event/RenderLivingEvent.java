// Stand-in for Forge's living-entity render events: Pre is posted before a model is drawn and carries its render state.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

/** T: the entity, S: its render state, M: the model (only the state is carried here). */
public abstract class RenderLivingEvent<T, S, M> {
    private final S state;

    protected RenderLivingEvent(S state) {
        this.state = state;
    }

    public S getState() {
        return state;
    }

    /** Posted before the model is drawn; cancelling skips drawing it. */
    public static class Pre<T, S, M> extends RenderLivingEvent<T, S, M> {
        public static final EventBus<Pre<?, ?, ?>> BUS = new EventBus<>();

        public Pre(S state) {
            super(state);
        }
    }
}
