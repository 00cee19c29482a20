package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * контейнер компонентов: страница, блок, экран или панель, в которых лежат компоненты.
 * Компонент обращается к своему родителю через этот интерфейс (ширина, видимость,
 * перерисовка, выделение).
 */
public interface Container {
	/** ширина контейнера в пикселях */
	int getWidth();

	/** ширина, в которую укладываются компоненты */
	int getMaxWidth();

	/** высота видимой области (-1 - без ограничения) */
	int getHeightLimit();

	/** попадает ли диапазон [top, bottom] в видимую область */
	boolean isRangeVisible(int top, int bottom);

	/** дочерний компонент изменил размер - пересчитать положения */
	void adjustPositions(Component source);

	/** привязать команду (всплывающее меню) к компоненту с id = command.targetId */
	void addCommand(Command2 command);

	/** найти компонент по id */
	Component findComponentById(int id);

	/** запросить перерисовку */
	void invalidate();

	/** сохранить компоненты в поток */
	void save(DataOutputStream out) throws IOException;

	/** выделенный компонент (самый вложенный) */
	Component getSelected();

	/** страница-владелец */
	Page getPage();

	/** выделить компонент с данным индексом */
	void setSelected(int index);

	/** верхняя граница области содержимого на экране */
	int getTopY();
}
