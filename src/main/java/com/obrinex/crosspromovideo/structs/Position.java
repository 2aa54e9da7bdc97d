package com.obrinex.crosspromovideo.structs;

/**
 * Позиция объекта на экране
 */
public class Position {

    /**
     * Горизонтальная позиция
     */
    private Integer horizontalPosition = 0;

    /**
     * Вертикальная позиция
     */
    private Integer verticalPosition = 0;

    public Position() {
    }

    /**
     * Позиция объекта
     *
     * @param verticalPosition   - Вертикальная позиция
     * @param horizontalPosition - Горизонтальная позиция
     */
    public Position(final int verticalPosition, final int horizontalPosition) {
        // The constructor takes the vertical position first, the opposite order to the field
        // declarations.
        this.horizontalPosition = horizontalPosition;
        this.verticalPosition = verticalPosition;
    }

    /**
     * Получение горизонтальной позиции
     *
     * @return - Горизонтальная позиция
     */
    public int getHorizontalPosition() {
        // The fields are boxed Integers and default to 0. The int setters never store null, so
        // unboxing here is always safe.
        return horizontalPosition;
    }

    /**
     * Установка горизонтальной позиции
     *
     * @param horizontalPosition - Горизонтальная позиция
     */
    public void setHorizontalPosition(final int horizontalPosition) {
        this.horizontalPosition = horizontalPosition;
    }

    /**
     * Получение вертикальной позиции
     *
     * @return - Вертикальная позиция
     */
    public int getVerticalPosition() {
        return verticalPosition;
    }

    /**
     * Установка вертикальной позиции
     *
     * @param verticalPosition - Вертикальная позиция
     */
    public void setVerticalPosition(final int verticalPosition) {
        this.verticalPosition = verticalPosition;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof Position)) {
            return false;
        }

        // Integer.equals compares values. Using == here would compare boxes and could fail outside
        // the small cached range.
        return ((Position) object).horizontalPosition.equals(horizontalPosition) &&
                ((Position) object).verticalPosition.equals(verticalPosition);
    }

    @Override
    public int hashCode() {
        // The vertical position is mixed in first. For (0, 0) this gives 31 * (31 * 17 + 0) + 0 =
        // 16337. It stays consistent with equals because both use the same two fields.
        int hash = 17;

        hash = 31 * hash + verticalPosition.hashCode();
        hash = 31 * hash + horizontalPosition.hashCode();

        return hash;
    }
}
