package unnamed;

/**
 * начальный фокус, заданный блоком при загрузке: выбор последнего списка (ListComponent)
 * в блоке или -1. Назначение неясно по вызовам: значение только запоминается.
 */
public final class Navigator2 {
  public static byte initialFocus = -1;

  public static void setInitialFocus(byte index) {
    initialFocus = index;
  }
}
