/*
 * Example target whose methods cover each answer kind the test checks: number, string, bean, list
 * of beans, enum, void and a thrown BOFException.
 */
package bof.example;

import bof.BOFException;
import bof.util.CommonErrorCode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 示例服务。
 */
public class DemoService implements DemoRemote {

    public int add(int a, int b) {
        return a + b;
    }

    public String hello(String name) {
        return "Hello, " + name;
    }

    public Point move(Point point, int dx) {
        // Mutates the argument in place, so shift also changes the incoming points.
        point.setX(point.getX() + dx);
        return point;
    }

    public List<Point> shift(List<Point> points, int dx) {
        return points.stream().map(p -> move(p, dx))
                     .collect(Collectors.toList());
    }

    public DayOfWeek dayOf(String date) {
        // Expects ISO yyyy-MM-dd text; other input throws DateTimeParseException.
        return LocalDate.parse(date).getDayOfWeek();
    }

    public void ping() {
    }

    public Point find(int id) {
        throw new BOFException(CommonErrorCode.OBJECT_NOT_FOUND_ERROR)
                      .setDetail("没有编号为 " + id + " 的点");
    }

    /**
     * 不在远程接口中, Stub 里没有此方法。
     */
    public String getVersion() {
        return "1.0";
    }

}
