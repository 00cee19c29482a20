package unnamed;

/**
 * List row (page kind 15): a block of components shown as one row of a list; text inside it is
 * laid out with a 4 px inset (ImageComponent.layout). Stream and behaviour are Block's.
 */
public final class ListItemComponent extends Block {
	public ListItemComponent(Container parent) {
		super(parent);
	}
}
