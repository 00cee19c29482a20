package unnamed;

/**
 * вкладка блока с вкладками (Block(String[])): блок с дочерними компонентами, который
 * начинается с названия своей вкладки. Вкладки нумеруются в порядке создания.
 */
public final class BlockTab extends Block {
  public BlockTab(Block owner) {
    super(owner);
    addChild(new ImageComponent(this, owner.tabs[owner.tabCount++]));
  }
}
