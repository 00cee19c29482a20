package unnamed;

/**
 * начальный фокус, заданный блоком при загрузке: выбор последнего списка (ListComponent)
 * в блоке или -1. Значение только запоминается.
 */
public final class BlockFocus {
  public static byte initialFocus = -1;

  public static void setInitialFocus(byte index) {
    initialFocus = index;
  }
}
