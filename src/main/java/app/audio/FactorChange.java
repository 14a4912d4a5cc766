package app.audio;

/**
 * Перечислитель, который определяет тип изменения фактора
 */

public enum FactorChange {

    /**
     * Коэффициент растяжения (временная шкала) был изменен.
     */
    StretchFactorChanged,

    /**
     * Коэффициент высоты тона был изменен.
     */
    PitchFactorChanged

}
