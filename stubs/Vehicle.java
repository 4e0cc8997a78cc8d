// Stand-in for the vehicle, a device: listens on 127.0.0.1 port 1337, reads each command as
// MainActivity writes it (one connection, one writeUTF), prints it and goes on until stopped.
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Vehicle {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(1337, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("vehicle listening on 127.0.0.1:1337");
            while (true) {
                try (Socket connection = server.accept()) {
                    System.out.println(new DataInputStream(connection.getInputStream()).readUTF());
                } catch (Exception e) {
                    System.out.println("bad command: " + e);
                }
            }
        }
    }
}
