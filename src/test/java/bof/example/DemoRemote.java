/*
 * Declares the DemoService methods marked for the stub by RemoteInterface. The test expects public
 * methods outside it, such as getVersion, to be absent from the stub.
 */
package bof.example;

import bof.framework.RemoteInterface;

import java.time.DayOfWeek;
import java.util.List;

/**
 * DemoService 的远程接口。
 */
@RemoteInterface
public interface DemoRemote {

    int add(int a, int b);

    String hello(String name);

    Point move(Point point, int dx);

    List<Point> shift(List<Point> points, int dx);

    DayOfWeek dayOf(String date);

    void ping();

    Point find(int id);

}
