package unnamed;

/**
 * Immutable input record. Touch events carry screen coordinates in x and y; key events carry
 * codes.
 */
public final class InputEvent {
  /** Вид события: 7..9 - касание экрана, иначе клавиша */
  public final int type;
  /**
   * Для клавиши - код клавиши. Для касания - координата X.
   */
  public final int x;
  /**
   * Для клавиши - игровое действие. Для касания - координата Y.
   */
  public final int y;
  public final long time;
  public InputEvent(int type, int x, int y, long time) {
    this.type = type;
    this.x = x;
    this.y = y;
    this.time = time;
  }
}
